/*
 * Holds per-index left and right rows, plus rank maps keyed by line id.
 */
package com.welbelix.nhlshots

class TrendsView(
    val left: List<TrendLine>, val right: List<TrendLine>,
    val rw: Map<Long, Int>, val rs: Map<Long, Int>,
    val eligible: Int,
)
