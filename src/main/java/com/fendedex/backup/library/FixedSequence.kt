/*
 * Backs a MediaSequence with a list held in a StateFlow, so count and item always read the current
 * snapshot and observers of items see each replacement. One revision counter, exposed as both
 * revisions and updates, rises by one after every completed trash. translate uses that counter to
 * clamp indices taken before a removal.
 */
package com.fendedex.backup.library

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A fully in-memory [MediaSequence] over a fixed list of items. Trashing an item calls
 * [onTrash] and then removes the item from the list, bumping the revision.
 */
class FixedSequence(
    items: List<MediaItem>,
    private val onTrash: suspend (MediaItem) -> Unit = {},
) : MediaSequence {

    private val _items = MutableStateFlow(items)

    /** The current items. */
    val items: StateFlow<List<MediaItem>> = _items.asStateFlow()

    override val count: Int get() = _items.value.size
    override fun item(at: Int): MediaItem? = _items.value.getOrNull(at)

    private val _revision = MutableStateFlow(0)
    override val revision: Int get() = _revision.value
    override val revisions: Flow<Int> = _revision
    override val updates: Flow<Int> = _revision

    override suspend fun ensureLoaded(around: Int) { /* fully loaded */ }
    // With the same revision the index is returned as is. Otherwise it is clamped to the last
    // valid index: index 5 with 3 items left gives 2, and an empty list gives 0.
    override fun translate(index: Int, fromRevision: Int): Int =
        if (fromRevision == revision) index else index.coerceAtMost(maxOf(count - 1, 0))

    override suspend fun trash(at: Int) {
        // An out-of-range index returns without calling onTrash or changing the revision.
        val item = item(at) ?: return
        // If onTrash throws, the list and the revision stay unchanged.
        onTrash(item)
        // Fixed array is its own model: drop the item, stay put.
        _items.value = _items.value.filterNot { it.hash == item.hash }
        // The filter above drops every item sharing the trashed hash, so duplicates leave
        // together, yet the revision still rises by just one.
        _revision.value = _revision.value + 1
    }

    override fun didFailToLoad(index: Int): Boolean = false
}
