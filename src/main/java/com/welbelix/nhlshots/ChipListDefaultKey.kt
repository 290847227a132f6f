/*
 * Key function that returns null for every item it gets.
 */
package com.welbelix.nhlshots

internal object ChipListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
