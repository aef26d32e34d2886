/*
 * Adapts a per-row key function to index lookup over a fixed row list.
 */
package com.fendedex.backup.library

/**
 * Maps an item index to the key of the row at that index in [items].
 */
internal class ItemKeyMapper(
    private val key: (TimelineIndex.Row) -> Any,
    private val items: List<TimelineIndex.Row>,
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
