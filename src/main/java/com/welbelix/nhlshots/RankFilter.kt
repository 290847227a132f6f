/*
 * Rank movement filters for the player list, each with its display label.
 */
package com.welbelix.nhlshots

enum class RankFilter(val label: String) { ALL("All players"), UP("▲ Rising (rank up)"), DOWN("▼ Falling (rank down)") }
