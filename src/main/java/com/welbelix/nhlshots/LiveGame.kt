package com.welbelix.nhlshots

/* ---------- Tonight's games ---------- */

/** A game of the newest date; state is "pre", "live" or "final". */
data class LiveGame(val id: Long, val awayName: String, val homeName: String, val state: String,
    val players: List<LivePlayer>)

/** A skater in a live game with his shots so far. */
data class LivePlayer(val id: Long, val name: String, val team: String, val shots: Int)
