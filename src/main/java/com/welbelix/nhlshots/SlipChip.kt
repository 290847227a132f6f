/*
 * Click and label pieces for a slip chip: the toggle switches the selection between this slip and
 * none.
 */
package com.welbelix.nhlshots

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Selects the chip's slip, or clears the selection when it is the selected one. */
internal class SlipChipToggle(private val slip: Slip, private val selected: MutableState<Long?>) : () -> Unit {
    override fun invoke() {
        // Tapping the already selected chip clears the selection.
        selected.value = if (selected.value == slip.id) null else slip.id
    }
}

/** The chip's text: the slip's label. */
internal fun SlipChipLabel(slip: Slip): @Composable () -> Unit = { Text(slip.label) }
