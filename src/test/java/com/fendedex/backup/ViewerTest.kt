/*
 * UI tests of the full-screen viewer: swiping between items, toggling its controls with a tap, the
 * placeholder for a video, trashing an item and landing on its neighbour, and the dialog shown
 * when trashing fails.
 */
package com.fendedex.backup

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewerTest : AppHost() {
    /**
     * Signs in and opens the newest photo in the viewer.
     */
    private fun openNewest() {
        signIn()
        phone.waitFor { phone.shows("Photo, Nov 21, 2026, 10:15 AM") }
        phone.tap("Photo, Nov 21, 2026, 10:15 AM")
    }

    @Test
    fun pagesThroughItemsAndTogglesChrome() {
        openNewest()
        assertTrue(phone.shows("Move to phone Trash"))
        assertTrue(phone.shows("Nov 21, 2026, 10:15 AM"))
        // A leftward swipe moves to the next, older item.
        phone.drag(0.8f, 0.5f, 0.1f, 0.5f)
        assertTrue(phone.shows("Nov 2, 2026, 8:00 AM"))

        // A one-step drag that starts and ends at the same point acts as a tap, hiding the
        // controls; the second tap brings them back.
        phone.drag(0.5f, 0.5f, 0.5f, 0.5f, steps = 1)
        assertTrue(phone.waitFor { !phone.shows("Move to phone Trash") })
        phone.drag(0.5f, 0.5f, 0.5f, 0.5f, steps = 1)
        assertTrue(phone.waitFor { phone.shows("Move to phone Trash") })

        phone.drag(0.8f, 0.5f, 0.1f, 0.5f)
        // The next item is a video, which shows a message instead of playing.
        assertTrue(phone.shows("This video can be played on"))
        phone.back()
        assertFalse(phone.shows("Move to phone Trash"))
    }

    @Test
    fun deleteTrashesAndShowsTheNeighbour() {
        openNewest()
        val before = backend.hashes()
        phone.tap("Move to phone Trash")
        assertTrue(phone.shows("Delete Photo?"))
        phone.tap("Delete")
        assertTrue(phone.waitFor { phone.shows("Nov 2, 2026, 8:00 AM") })
        // Exactly one hash is gone, and it is the first one listed before the delete.
        assertTrue(backend.hashes().size == before.size - 1 && before.first() !in backend.hashes())

        // With the mark-delete call failing, the error dialog shows; "Later" closes it and the
        // viewer stays on the same item.
        backend.fail("/api/media/mark-delete", 500)
        phone.tap("Move to phone Trash")
        phone.tap("Delete")
        assertTrue(phone.shows("Couldn't Delete"))
        phone.tap("Later")
        assertFalse(phone.shows("Couldn't Delete"))
        assertTrue(phone.shows("Nov 2, 2026, 8:00 AM"))
    }
}
