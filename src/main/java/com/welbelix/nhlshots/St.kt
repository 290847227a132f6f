/*
 * Statuses a pick can show, each with a display label and colour; PENDING and UNKNOWN share one
 * grey.
 */
package com.welbelix.nhlshots

import androidx.compose.ui.graphics.Color

/* ---------- Status model ---------- */

enum class St(val label: String, val color: Color) {
    HIT("HIT", Color(0xFF2E9E4F)), ALIVE("LIVE", Color(0xFFD9A400)), PENDING("PENDING", Color(0xFF777777)),
    LOST("MISSED", Color(0xFFD64545)), UNKNOWN("NO MATCH", Color(0xFF777777))
}
