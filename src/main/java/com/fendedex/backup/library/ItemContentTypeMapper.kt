/*
 * Adapts a per-row content-type function to index lookup over a fixed row list; results may be
 * null.
 */
package com.fendedex.backup.library

/**
 * Maps an item index to the content type of the row at that index in [items].
 */
internal class ItemContentTypeMapper(
    private val contentType: (TimelineIndex.Row) -> Any?,
    private val items: List<TimelineIndex.Row>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
