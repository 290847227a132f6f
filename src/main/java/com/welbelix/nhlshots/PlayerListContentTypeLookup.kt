/*
 * Applies the content-type function to the LivePlayer at a given index.
 */
package com.welbelix.nhlshots

internal class PlayerListContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<LivePlayer>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
