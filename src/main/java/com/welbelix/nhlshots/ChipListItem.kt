/*
 * Draws one filter chip for the Slip at an index, shown as selected when the shared selection
 * holds that slip's id.
 */
package com.welbelix.nhlshots

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChipListItem(
    private val items: List<Slip>,
    private val selected: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // The toggle receives the same MutableState read here, so any write it makes changes which
        // chip is shown as selected.
        FilterChip(
            selected = selected.value == s.id,
            onClick = SlipChipToggle(s, selected),
            label = SlipChipLabel(s),
        )
    }
}
