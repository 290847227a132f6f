/*
 * Applies the content-type function to the Slip at a given index.
 */
package com.welbelix.nhlshots

internal class SlipListContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Slip>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
