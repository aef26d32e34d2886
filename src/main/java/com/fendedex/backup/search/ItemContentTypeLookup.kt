/*
 * Maps a list index to the content type of its item by calling contentType(items[index]).
 */
package com.fendedex.backup.search

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
