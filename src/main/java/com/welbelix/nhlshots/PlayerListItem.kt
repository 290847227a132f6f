/*
 * Builds a clickable text row for one LivePlayer, labelled with its name and team, that rewrites a
 * single pick inside the slip list.
 */
package com.welbelix.nhlshots

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Row of the player picker. Tapping a player assigns it to [pick] on [slip],
 * saves the updated slips and closes the picker.
 */
internal class PlayerListItem(
    private val items: List<LivePlayer>,
    private val slip: Slip?,
    private val ctx: Context,
    private val pick: Pick,
    private val slips: MutableState<List<Slip>>,
    private val fixing: MutableState<Pick?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        Text(
            "${p.name} (${p.team})",
            Modifier.fillMaxWidth().clickable {
                // The tap throws when slip is null, so this row needs a slip to be chosen.
                val current = slip!!
                // Builds a new list instead of mutating the old one: only the slip whose id equals
                // the current slip's id is copied. Inside it, the pick is matched by reference
                // (===), so an equal but distinct Pick instance keeps its old playerId.
                val u = slips.value.map { s ->
                    if (s.id == current.id) s.copy(
                        picks = s.picks.map { x -> if (x === pick) x.copy(playerId = p.id) else x }
                    ) else s
                }
                persist(ctx, slips, u)
                fixing.value = null
            }.padding(vertical = 10.dp)
        )
    }
}
