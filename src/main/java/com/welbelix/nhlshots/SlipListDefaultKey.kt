/*
 * Key function that returns null for every slip item it gets.
 */
package com.welbelix.nhlshots

internal object SlipListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
