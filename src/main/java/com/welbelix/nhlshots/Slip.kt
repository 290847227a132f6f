package com.welbelix.nhlshots

/* ---------- Data ---------- */

data class Slip(val id: Long, val label: String, val picks: List<Pick>)
