/*
 * UI tests of the Search tab: description search with its results, opening and clearing them, the
 * messages for missing search data and rate limiting, trashing the only result, the people strip
 * and its pages, and year tiles. The last test builds LibraryImages directly to check that face
 * crops from one photo get distinct cache keys.
 */
package com.fendedex.backup

import com.fendedex.backup.auth.InMemorySessionStore
import com.fendedex.backup.library.LibraryApi
import com.fendedex.backup.library.LibraryImages
import com.fendedex.backup.library.Person
import com.fendedex.backup.net.ApiClient
import okhttp3.OkHttpClient
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppHost() {
    /**
     * Clears any earlier query first so typing replaces it, then submits through the keyboard
     * action instead of a button.
     */
    private fun search(query: String) {
        if (phone.shows("Clear")) phone.tap("Clear")
        phone.type("Describe a photo", query)
        phone.submit(query)
    }

    @Test
    fun describeSearchShowsResultsOpensAndClears() {
        signIn()
        phone.tap("Search")
        search("brown dog")
        assertTrue(phone.shows("Results"))
        assertTrue(phone.shows("Photo, Nov 2, 2026, 8:00 AM"))
        phone.tap("Photo, Nov 2, 2026, 8:00 AM")
        assertTrue(phone.shows("Move to phone Trash"))
        phone.back()
        phone.tap("Clear")
        assertFalse(phone.shows("Results"))
        search("zebra")
        assertTrue(phone.shows("No matching photos."))
    }

    @Test
    fun searchMessagesForNoDataAndRateLimit() {
        signIn()
        phone.tap("Search")
        // With searchData off, the backend reports no search data and the screen shows its own
        // message instead of an empty result list.
        backend.searchData = false
        search("dog")
        assertTrue(phone.shows("Search by description needs search sync."))
        backend.searchData = true
        // A 429 maps to the rate-limit message, not to "No matching photos."
        backend.fail("/api/search", 429)
        search("dog")
        assertTrue(phone.shows("Too many searches — try again in a moment."))
    }

    @Test
    fun trashingTheOnlyResultClosesTheViewer() {
        signIn()
        phone.tap("Search")
        search("snowy")
        phone.tap("Photo, Feb 8, 2025, 9:00 AM")
        phone.tap("Move to phone Trash")
        phone.tap("Delete")
        // Once its only item is trashed, the viewer closes by itself and the result list is left
        // empty.
        assertTrue(phone.waitFor { !phone.shows("Move to phone Trash") })
        assertTrue(phone.shows("No matching photos."))
        assertFalse(phone.shows("Feb 8, 2025"))
    }

    @Test
    fun peopleStripAllPeopleAPersonAndBack() {
        // Caps each person's media at one item, so the person page shows its "Showing the first 1
        // photos" notice.
        backend.personMediaCap = 1
        signIn()
        phone.tap("Search")
        assertTrue(phone.waitFor { phone.shows("Ada") })
        assertTrue(phone.shows("Ben"))
        // The strip leaves out unnamed people; "See all" lists them, yet still not every person
        // the backend holds.
        assertFalse(phone.shows("Unnamed person"))
        phone.tap("See all")
        assertTrue(phone.shows("Unnamed person"))
        assertFalse(phone.shows("Hal"))
        phone.tap("Ada")
        assertTrue(phone.waitFor { phone.shows("Showing the first 1 photos") })
        assertTrue(phone.shows("Photo, Nov 21, 2026, 10:15 AM"))

        // Each back press climbs one level: person, all people, search, then the library tab.
        phone.back()
        assertTrue(phone.shows("Unnamed person"))
        phone.back()
        assertTrue(phone.shows("Describe a photo"))
        phone.back()
        assertTrue(phone.shows("November 2026"))
    }

    @Test
    fun yearTileJumpsTheLibraryToThatYear() {
        signIn()
        phone.tap("Search")
        phone.scroll(1f)
        // A year tile switches to the library and scrolls it to a month of that year.
        phone.tap("Year 2024")
        expect("August 2024")
    }

    @Test
    fun facesFromOneGroupPhotoAreCachedApart() {
        val http = OkHttpClient()
        // Built without signing in: the session store is empty, so only request building is
        // exercised.
        val images = LibraryImages(phone.activity, http, LibraryApi(ApiClient(backend.url, http, InMemorySessionStore()), backend.url))
        // Cache key for a 96-pixel face crop of the same photo with the given box.
        fun face(box: List<Double>) = images.faceRequest(Person("p", 1, "group", box), 96).memoryCacheKey
        // Two boxes on one photo must give different keys, or the second face would show the first
        // face's cached crop.
        assertNotEquals(face(listOf(0.1, 0.1, 0.2, 0.2)), face(listOf(0.6, 0.1, 0.2, 0.2)))
    }
}
