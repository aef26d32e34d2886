/*
 * Tracks the selected absolute index, the window of items the pager holds, and a seat count that
 * rises whenever the window is rebuilt.
 */
package com.fendedex.backup.viewer

data class ViewerPosition(
    val selection: Int,
    val window: IntRange,
    val seat: Int = 0,
) {
    /** The selection's index within the window, clamped to the window's pages. */
    val page: Int get() = if (window.isEmpty()) 0 else (selection - window.first).coerceIn(0, window.count() - 1)
    /** Moves to [page]; recentres the window, and reseats, when the new selection needs it. */
    fun settledOn(page: Int, count: Int): ViewerPosition {
        // page is window-relative: window 10..19 with page 3 gives selection 13.
        val newSelection = window.first + page
        return if (ViewerWindow.needsRecentre(newSelection, window, count)) ViewerPosition(newSelection, ViewerWindow.around(newSelection, count), seat + 1)
        else copy(selection = newSelection)
    }
    /**
     * A jump always rebuilds the window and bumps seat, even when the target is already inside the
     * window.
     */
    fun moved(toSelection: Int, count: Int) = ViewerPosition(toSelection, ViewerWindow.around(toSelection, count), seat + 1)
}
