package com.welbelix.nhlshots

/** One shooter, for one window. */
data class TrendLine(
    val id: Long,
    val name: String,
    val pos: String,
    val team: String,
    val winGp: Int,
    val winAvg: Double,
    val seasonGp: Int,
    val seasonAvg: Double,
    val diff: Double,
)
