/*
 * Draws one ranked player row as a card in a lazy list, showing the rank, a headshot, the name
 * with position and best value, then games played, total and average columns. The shared sort and
 * team states decide whether the top three rows get a gold highlight and whether each row shows a
 * team prefix.
 */
package com.welbelix.nhlshots

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ShotsItemContent(
    private val items: List<PlayerLine>,
    private val sort: MutableState<SortBy>,
    private val team: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The same index picks the player and sets the displayed rank, so the list's order is the
        // ranking.
        val p = items[i]
        Card(
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Rank is one-based, so index 0 shows "1". Only indexes 0 to 2 turn gold, and only
                // while sorting by SOG; every other row is gray.
                Text("${i + 1}", modifier = Modifier.width(24.dp), fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (i < 3 && sort.value == SortBy.SOG) Color(0xFFFFC857) else Color.Gray)
                // A player with an empty team uses the selected team filter for the headshot. The
                // gold ring follows the same rule as the rank colour.
                Headshot(p.team.ifEmpty { team.value }, p.id, size = 46.dp,
                         ring = if (i < 3 && sort.value == SortBy.SOG) Color(0xFFFFC857) else null)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.name, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    // The team code is prefixed only when the filter is "ALL", giving team · pos ·
                    // best N; otherwise the line is pos · best N.
                    Text(
                        (if (team.value == "ALL") "${p.team} · " else "") +
                        "${p.pos} · best ${p.best}",
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Fixed widths with end alignment keep the numeric columns lined up from row to
                // row.
                Text("${p.gp}", modifier = Modifier.width(40.dp), textAlign = TextAlign.End,
                     color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("${p.total}", modifier = Modifier.width(46.dp), textAlign = TextAlign.End,
                     fontSize = 18.sp, fontWeight = FontWeight.Bold,
                     color = MaterialTheme.colorScheme.primary)
                // Shows two decimals, so 2.5 becomes "2.50". The default locale picks the decimal
                // separator.
                Text("%.2f".format(p.avg), modifier = Modifier.width(48.dp), textAlign = TextAlign.End,
                     color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
