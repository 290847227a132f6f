package com.welbelix.nhlshots

/* ---------- Player shot summary ---------- */

data class PlayerLine(val id: Long, val name: String, val pos: String, val team: String,
    val gp: Int, val total: Int, val avg: Double, val best: Int)
