/*
 * Collects pairs of pager page and scrolling flag, turns each page into a sequence index through
 * the position's window, and writes the shared position state only after scrolling has stopped.
 */
package com.fendedex.backup.viewer

import androidx.compose.runtime.MutableState
import com.fendedex.backup.library.MediaSequence
import kotlinx.coroutines.flow.FlowCollector

/**
 * Makes sure the item under the current page is loaded, and settles the viewer's
 * position on a page once scrolling has stopped.
 */
private class SettledPageCollector(
    private val seating: Seating,
    private val sequence: MediaSequence,
    private val positionState: MutableState<ViewerPosition>,
) : FlowCollector<Pair<Int, Boolean>> {

    override suspend fun emit(arrival: Pair<Int, Boolean>) {
        val (page, scrolling) = arrival
        // Page changes are ignored while the seating is active.
        if (seating.active) return
        // The page counts from the window's start, so a window starting at 20 with page 3 gives
        // index 23.
        val index = positionState.value.window.first + page
        // Loading runs before the scrolling check, so the item is requested even mid-scroll.
        if (index != positionState.value.selection) sequence.ensureLoaded(index)
        // Only a settled page moves the position.
        if (!scrolling && page != positionState.value.page) {
            positionState.value = positionState.value.settledOn(page, sequence.count)
        }
    }
}
