package com.fendedex.backup

import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LibraryTest : AppHost() {
    @Test
    fun showsMonthsAndLoadsPagesAsItScrolls() {
        signIn()
        assertTrue(phone.waitFor { phone.shows("Photo, Nov 21, 2026, 10:15 AM") })
        assertTrue(phone.shows("October 2026"))
        phone.scroll(3f)
        assertTrue(phone.waitFor { phone.shows("Photo, Aug 20, 2024, 2:00 PM") })
        assertTrue(phone.shows("Undated"))
        // Tapping Library again goes back to the top.
        phone.tap("Library")
        assertTrue(phone.waitFor { phone.shows("Photo, Nov 21, 2026, 10:15 AM") })
        // Scrolling shows the year scrubber; dragging it down jumps to a later month.
        phone.scroll(0.3f)
        phone.drag(0.97f, 0.25f, 0.97f, 0.7f)
        expect("August 2024")
    }

    @Test
    fun failedLoadShowsPanelAndRetryRecovers() {
        backend.fail("/api/media/timeline", 500)
        signIn()
        assertTrue(phone.waitFor { phone.shows("Couldn't load your library") })
        backend.fail("/api/media/timeline", null)
        phone.tap("Retry")
        assertTrue(phone.waitFor { phone.shows("November 2026") })
    }

    @Test
    fun failedPagesShowBannerAndRetryLoadsThem() {
        backend.fail("/api/media", 500)
        signIn()
        assertTrue(phone.waitFor { phone.shows("Photo, failed to load") })
        // The banner is the list's first item, above the rows kept in view.
        phone.scroll(-1f)
        assertTrue(phone.shows("Couldn't load some photos — Retry"))
        backend.fail("/api/media", null)
        phone.tap("Couldn't load some photos — Retry")
        assertTrue(phone.waitFor { phone.shows("Photo, Nov 21, 2026, 10:15 AM") })
        assertFalse(phone.shows("Couldn't load some photos"))
    }

    @Test
    fun emptyLibraryShowsItsMessage() {
        backend.hashes().forEach(backend::delete)
        signIn()
        assertTrue(phone.waitFor { phone.shows("No photos or videos found") })
    }

    @Test
    fun pullToRefreshPicksUpNewItems() {
        signIn()
        backend.add(byteArrayOf(1, 2, 3), "new.png", "2026-12-01T09:00:00")
        phone.drag(0.5f, 0.3f, 0.5f, 0.9f)
        // New months come in above the rows kept in view; tapping Library shows the first.
        phone.tap("Library")
        assertTrue(phone.waitFor { phone.shows("December 2026") })
    }

    // Instrumented, the app reads the phone's clock, which background() moves on.
    @Config(instrumentedPackages = ["com.fendedex.backup"])
    @Test
    fun resumeAfterFiveMinutesRefreshesUnlessTheViewerIsOpen() {
        signIn()
        phone.waitFor { phone.shows("Photo, Nov 21, 2026, 10:15 AM") }
        phone.tap("Photo, Nov 21, 2026, 10:15 AM")
        // A refresh now would sign out on this answer.
        backend.fail("/api/media/timeline", 401)
        phone.background(Duration.ofMinutes(6))
        assertTrue(phone.shows("Move to phone Trash"))

        backend.fail("/api/media/timeline", null)
        phone.back()
        backend.add(byteArrayOf(1, 2, 3), "new.png", "2026-12-01T09:00:00")
        phone.background(Duration.ofMinutes(6))
        phone.tap("Library")
        expect("December 2026")
    }
}
