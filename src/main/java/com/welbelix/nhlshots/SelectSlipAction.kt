/*
 * Marks the given slip as selected by storing its id in the shared state.
 */
package com.welbelix.nhlshots

import androidx.compose.runtime.MutableState

internal class SelectSlipAction(private val slip: Slip, private val selected: MutableState<Long?>) : () -> Unit {
    override fun invoke() {
        selected.value = slip.id
    }
}
