/*
 * Turns each visible-range emission into load requests, ignoring the Boolean flag. It reports the
 * top row to the scroll state first. It then requests the first visible row's offset when there is
 * one, and the last row's offset only when it is new.
 */
package com.fendedex.backup.library

import kotlinx.coroutines.flow.FlowCollector

/** Receives the visible row range (first, last, _) and makes sure the photos at
 *  the first and last visible offsets are loaded. Also reports the top visible
 *  row to [GridScroll.topRowChanged]. */
internal class ScrollCollector(
    private val index: TimelineIndex,
    private val store: TimelineStore,
    private val scroll: GridScroll,
) : FlowCollector<Triple<Int?, Int?, Boolean>> {

    override suspend fun emit(value: Triple<Int?, Int?, Boolean>) {
        val (firstVisible, lastVisible, _) = value
        if (firstVisible == null || lastVisible == null) return

        // Tell the scroll state which row is at the top of the viewport.
        index.rows.getOrNull(firstVisible)?.let { scroll.topRowChanged(it.id, index) }

        val firstOffset = index.rows.getOrNull(firstVisible)?.let { index.offset(it.id) }
        // Null for rows without an offset or past the end of the index.
        val lastOffset = index.rows.getOrNull(lastVisible)?.let { index.offset(it.id) }
        if (firstOffset != null) store.ensureLoaded(firstOffset)
        // Avoids a second store call when both ends resolve to the same offset; for example, first
        // and last both at offset 40 load once.
        if (lastOffset != null && (firstOffset == null || lastOffset != firstOffset)) {
            store.ensureLoaded(lastOffset)
        }
    }
}
