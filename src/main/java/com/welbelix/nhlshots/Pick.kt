package com.welbelix.nhlshots

/** A player pick with a line and optional matchup. */
data class Pick(
    val name: String,
    val line: Int,
    val away: String?,
    val home: String?,
    val playerId: Long? = null, // NHL player id; matched first when present
)
