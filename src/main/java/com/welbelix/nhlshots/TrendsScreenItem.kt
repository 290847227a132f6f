/*
 * Renders one row of a two-column lazy list for index i, reading the i-th entry of view.left and
 * view.right, either of which may be absent and then shows an empty cell. The left cell shows the
 * rw rank, winAvg, and the shift between rs and rw ranks with a percent change. The right cell
 * shows the rs rank and seasonAvg. Both cells read and write the shared selected id, so at most
 * one line is highlighted across the list.
 */
package com.welbelix.nhlshots

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class TrendsScreenItem(
    private val view: TrendsView,
    private val selected: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val left = view.left.getOrNull(i)
        val right = view.right.getOrNull(i)
        // Positive means the rw rank is numerically lower than the rs rank: rs 5 and rw 2 give 3,
        // labelled "  ▲3". Every left id must have entries in both maps, or !! throws.
        val rankShift =
            if (left != null) view.rs[left.id]!! - view.rw[left.id]!! else 0
        val winRank = if (left != null) (view.rw[left.id] ?: 0) else 0
        val winAvg = left?.winAvg ?: 0.0
        // Team name followed by an up/down arrow and the size of the rank change
        val label = left?.let {
            "${it.team}${if (rankShift > 0) "  \u25b2$rankShift" else if (rankShift < 0) "  \u25bc${-rankShift}" else ""}"
        } ?: ""
        // Positive shifts, negative shifts and no shift each get their own label color.
        val color = when {
            rankShift > 0 -> Color(0xFF3DBE6B)
            rankShift < 0 -> Color(0xFFE05555)
            else -> Color.Gray
        }
        val seasonAvg = left?.seasonAvg
        // Null when seasonAvg is missing or not positive, which avoids dividing by zero. With
        // winAvg 3.3 and seasonAvg 3.0 it gives 10.
        val winPct = if (seasonAvg != null && seasonAvg > 0) (winAvg - seasonAvg) / seasonAvg * 100 else null

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            RankCell(
                trend = left,
                rank = winRank,
                avg = winAvg,
                label = label,
                labelColor = color,
                pct = winPct,
                selected = left != null && left.id == selected.value,
                onClick = { toggleLeft(left, selected) },
                modifier = Modifier.weight(1f)
            )
            // The right cell's rank is read from rs, not rw.
            val seasonRank = if (right != null) view.rs[right.id] ?: 0 else 0
            RankCell(
                trend = right,
                rank = seasonRank,
                avg = right?.seasonAvg ?: 0.0,
                label = right?.team ?: "",
                labelColor = Color.Gray,
                pct = null,
                selected = right != null && right.id == selected.value,
                onClick = { toggleRight(right, selected) },
                modifier = Modifier.weight(1f)
            )
        }
    }

    /**
     * Clicking the already-selected line clears the selection, any other line selects it, and an
     * empty cell (null) clears it.
     */
    private fun toggleLeft(l: TrendLine?, selected: MutableState<Long?>) {
        selected.value = if (l != null && selected.value != l.id) l.id else null
    }

    /**
     * Same toggle rule, applied to the right cell's line.
     */
    private fun toggleRight(r: TrendLine?, selected: MutableState<Long?>) {
        selected.value = if (r != null && selected.value != r.id) r.id else null
    }

}
