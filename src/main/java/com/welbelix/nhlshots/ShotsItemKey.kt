/*
 * Builds each row's key from its index and its PlayerLine.
 */
package com.welbelix.nhlshots

internal class ShotsItemKey(
    private val key: (Int, PlayerLine) -> Any,
    private val items: List<PlayerLine>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
