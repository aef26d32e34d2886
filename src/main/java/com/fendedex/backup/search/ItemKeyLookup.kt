/*
 * Maps a list index to its item's key, for example index 2 to key(items[2]).
 */
package com.fendedex.backup.search

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
