/*
 * Tests viewer rules. These cover the clipped range of pages that ViewerWindow keeps around a
 * position, and how ViewerPosition settles and reseats. They also cover ViewerTarget's save and
 * restore through an int array, and FixedSequence's trash with index translation.
 */
package com.fendedex.backup.viewer

import com.fendedex.backup.library.FixedSequence
import com.fendedex.backup.library.MediaItem
import com.fendedex.backup.library.MediaKind
import com.fendedex.backup.ui.ViewerSource
import com.fendedex.backup.ui.ViewerTarget
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewerRulesTest {
    private fun item(hash: String) = MediaItem(hash = hash, kind = MediaKind.PHOTO, originalFilename = "$hash.png")

    @Test
    fun windowIsClippedAndRecentresNearItsInnerEdges() {
        // In these cases the window runs 50 before the position and 51 past it, clipped to the
        // list. Around 3 that gives 0 until 54, and around 199 it gives 149 (199 - 50) until 200.
        assertEquals(0 until 54, ViewerWindow.around(3, 200))
        assertEquals(149 until 200, ViewerWindow.around(199, 200))
        assertTrue(ViewerWindow.around(0, 0).isEmpty())
        // In 0 until 54, position 46 lies 8 from the window's end and asks for a recentre.
        // Position 45, at 9 away, does not.
        assertTrue(ViewerWindow.needsRecentre(46, 0 until 54, 200))
        assertFalse(ViewerWindow.needsRecentre(45, 0 until 54, 200))
        // The list's own ends never ask for more.
        assertFalse(ViewerWindow.needsRecentre(199, 149 until 200, 200))
    }

    @Test
    fun settlingSelectsThePageAndReseatsOnlyWhenRecentred() {
        val start = ViewerPosition(3, ViewerWindow.around(3, 200))
        val near = start.settledOn(10, 200)
        assertEquals(10, near.selection)
        assertEquals(start.window, near.window)
        // Settling on 10 stays clear of the edge, so the window and seat 0 are kept.
        assertEquals(0, near.seat)
        val edge = start.settledOn(50, 200)
        assertEquals(50, edge.selection)
        // Settling on 50 recentres to 0 until 101 (50 - 50 to 50 + 51) and bumps the seat. The
        // page is 50, its place in the new window.
        assertEquals(0 until 101, edge.window)
        assertEquals(1, edge.seat)
        assertEquals(50, edge.page)
        // moved reseats even when it goes back to the starting position 3.
        assertEquals(1, start.moved(3, 200).seat)
    }

    @Test
    fun targetSaveRestoreRoundTripsAndRejectsBadValues() {
        val target = ViewerTarget(ViewerSource.PERSON, 7)
        assertEquals(target, ViewerTarget.restore(ViewerTarget.save(target)))
        assertNull(ViewerTarget.restore(ViewerTarget.save(null)))
        // 9 is not a valid source, and a one-element array lacks the index, so both restore to
        // null.
        assertNull(ViewerTarget.restore(intArrayOf(9, 1)))
        assertNull(ViewerTarget.restore(intArrayOf(1)))
    }

    @Test
    fun fixedSequenceTrashRemovesOnlyAfterTheCallbackSucceeds() = runBlocking {
        var fail = true
        val sequence = FixedSequence(listOf(item("a"), item("b"), item("c"))) { if (fail) error("refused") }
        // A failing callback leaves both count and revision unchanged.
        runCatching { sequence.trash(1) }
        assertEquals(3, sequence.count)
        assertEquals(0, sequence.revision)
        fail = false
        sequence.trash(2)
        assertEquals(listOf("a", "b"), sequence.items.value.map { it.hash })
        assertEquals(1, sequence.revision)
        // An index taken before the removal is clamped into the shorter list.
        assertEquals(1, sequence.translate(2, fromRevision = 0))
        // Translating from the current revision passes the index through unchanged.
        assertEquals(2, sequence.translate(2, fromRevision = 1))
    }
}
