/*
 * Applies the key function to the LivePlayer at a given index.
 */
package com.welbelix.nhlshots

internal class PlayerListKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<LivePlayer>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
