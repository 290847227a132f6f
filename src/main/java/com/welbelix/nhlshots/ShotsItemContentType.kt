/*
 * Indexes the row, then gives every row a null content type.
 */
package com.welbelix.nhlshots

internal class ShotsItemContentType(private val items: List<PlayerLine>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
