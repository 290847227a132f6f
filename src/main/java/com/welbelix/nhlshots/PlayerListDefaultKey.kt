/*
 * Key function that returns null for every player item it gets.
 */
package com.welbelix.nhlshots

internal object PlayerListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
