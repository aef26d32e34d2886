/*
 * Builds a range of at most 2×radius+1 indices clipped to the item count, and reports when the
 * index nears a range edge that is not already a list end.
 */
package com.fendedex.backup.viewer

/**
 * Computes the sliding window of items loaded into the viewer.
 *
 * Only a window centred on the current page is materialised. These are the pure
 * positioning rules for building that window and deciding when to recentre it.
 */
internal object ViewerWindow {

    /** Number of items loaded on each side of the current index. */
    const val RADIUS = 50

    /** Distance from a window edge at which the viewer requests a recentre. */
    const val MARGIN = 8

    /** @return the index range of items to load for a window centred on [index]. */
    fun around(index: Int, count: Int, radius: Int = RADIUS): IntRange {
        if (count <= 0) return IntRange.EMPTY
        val start = (index - radius).coerceAtLeast(0)
        // End is exclusive; index 3, count 200 gives 0 until 54, covering 0..53.
        val end = (index + radius + 1).coerceAtMost(count)
        return start until end
    }

    /**
     * True when [index] has come within [margin] of a loaded [window] edge
     * and the window still has room to grow, so more items should be loaded.
     */
    fun needsRecentre(
        index: Int,
        window: IntRange,
        count: Int,
        margin: Int = MARGIN,
    ): Boolean {
        val nearStart = index - window.first < margin && window.first > 0
        // last + 1 is the exclusive end; with 0..53, index 46 gives 54 − 46 = 8 ≤ 8, so a recentre
        // is requested.
        val nearEnd = window.last + 1 - index <= margin && window.last + 1 < count
        return nearStart || nearEnd
    }
}
