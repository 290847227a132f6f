/*
 * Four trend windows, two spanning calendar days and two spanning game counts, each with a key and
 * two labels.
 */
package com.welbelix.nhlshots

/** Trend windows. */
enum class Win(val key: String, val label: String, val long: String) {
    WEEK("week", "Week", "last 7 days"),
    MONTH("month", "Month", "last 30 days"),
    L5("l5", "Last 5", "last 5 games"),
    L10("l10", "Last 10", "last 10 games"),
}
