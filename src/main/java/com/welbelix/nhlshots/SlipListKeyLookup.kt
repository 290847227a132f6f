package com.welbelix.nhlshots

/**
 * Applies the key function to the Slip at a given index.
 */
internal class SlipListKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Slip>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
