/*
 * Tests SearchModel's navigation, result handling and error handling against one object that
 * serves as both SearchApi and TimelineApi. Its search always returns "a" and "missing", and
 * mediaByHashes drops "missing", so a successful search shows one item. Setting searchFailure
 * makes search throw an ApiException with that code. Setting searchGate makes the next search wait
 * until the test completes the gate, which lets two searches overlap. Everything runs on
 * Dispatchers.Unconfined, so a launched search runs up to its first suspension before launch
 * returns.
 */
package com.fendedex.backup.search

import com.fendedex.backup.library.LibraryTimeline
import com.fendedex.backup.library.MediaItem
import com.fendedex.backup.library.MediaKind
import com.fendedex.backup.library.MediaPage
import com.fendedex.backup.library.Person
import com.fendedex.backup.library.PersonMedia
import com.fendedex.backup.library.SearchApi
import com.fendedex.backup.library.SearchOutcome
import com.fendedex.backup.library.TimelineApi
import com.fendedex.backup.library.TimelineStore
import com.fendedex.backup.net.ApiException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchModelTest {
    private val trashed = ArrayList<String>()
    private var searchFailure: Int? = null
    private var unauthorized = 0
    private var searchGate: CompletableDeferred<Unit>? = null
    private val ada = Person("p1", 1, "a", listOf(0.1, 0.1, 0.2, 0.2), "Ada")

    private val api = object : SearchApi, TimelineApi {
        override suspend fun search(query: String): SearchOutcome {
            // The gate is cleared before it is awaited, so only the first search after it is set
            // waits, and later searches pass straight through.
            searchGate?.let { searchGate = null; it.await() }
            searchFailure?.let { throw ApiException(it, "") }
            return SearchOutcome.Results(listOf("a", "missing"))
        }
        override suspend fun mediaByHashes(hashes: List<String>) =
            hashes.filter { it != "missing" }.map { MediaItem(it, MediaKind.PHOTO, originalFilename = it) }
        override suspend fun people(all: Boolean) = listOf(ada)
        // capped = true lets the test check that the flag reaches PersonPhotos.Items.
        override suspend fun personMedia(personId: String) = PersonMedia(listOf("a"), capped = true)
        override suspend fun moveToTrash(hashes: List<String>) { trashed += hashes }
        override suspend fun timeline() = LibraryTimeline(0, emptyList())
        override suspend fun listMedia(month: String?, offset: Int, limit: Int) = MediaPage(emptyList(), 0)
    }

    private val model = SearchModel(
        api, TimelineStore(api, onUnauthorized = {}, main = Dispatchers.Unconfined), { unauthorized++ },
        Dispatchers.Unconfined, CoroutineScope(Dispatchers.Unconfined),
    )

    @Test
    fun backWalksPersonThenPeopleThenHome() = runBlocking {
        model.openPeople()
        model.open(ada)
        model.loadPersonPhotos()
        val photos = model.state.value.personPhotos as SearchModel.PersonPhotos.Items
        assertTrue(photos.capped)
        assertTrue(model.back())
        assertEquals(SearchModel.Route.People, model.state.value.route)
        // Going back from a person also clears that person's loaded photos.
        assertEquals(null, model.state.value.personPhotos)
        assertTrue(model.back())
        assertEquals(SearchModel.Route.Home, model.state.value.route)
        assertFalse(model.back())
    }

    @Test
    fun deletingTheLastResultShowsNoMatches() = runBlocking {
        model.setQuery("  dog ")
        model.search()
        val results = model.state.value.results as SearchModel.Results.Items
        assertEquals(listOf("a"), results.sequence.items.value.map { it.hash })
        // "missing" was already dropped, so trashing index 0 sends "a" to moveToTrash and leaves
        // no results.
        results.sequence.trash(0)
        assertEquals(listOf("a"), trashed)
        assertEquals(SearchModel.Results.Message("No matching photos."), model.state.value.results)
    }

    @Test
    fun failuresShowMessagesAndUnauthorizedSignsOut() = runBlocking {
        model.setQuery("dog")
        searchFailure = 429
        model.search()
        assertEquals(SearchModel.Results.Message(SearchCopy.RATE_LIMITED), model.state.value.results)
        searchFailure = 401
        model.search()
        // Unlike 429, which leaves a message, a 401 resets the results to Idle and calls the
        // sign-out callback once.
        assertEquals(SearchModel.Results.Idle, model.state.value.results)
        assertEquals(1, unauthorized)
    }

    @Test
    fun aLateResponseGivesWayToNewerSearchesAndClear() = runBlocking {
        // The first "dog" search answers after "cat" has, and fails then.
        val gate = CompletableDeferred<Unit>().also { searchGate = it }
        model.setQuery("dog")
        // Unconfined runs this search until it suspends on the gate, so launch returns while the
        // dog search is still waiting.
        val stale = launch(Dispatchers.Unconfined) { model.search() }
        model.setQuery("cat")
        model.search()
        // The failure is set only after cat has succeeded, so only the stale dog search hits it.
        // The test expects cat's items to survive that failure.
        searchFailure = 429
        gate.complete(Unit)
        stale.join()
        assertTrue(model.state.value.results is SearchModel.Results.Items)

        val cleared = CompletableDeferred<Unit>().also { searchGate = it }
        model.setQuery("dog")
        val late = launch(Dispatchers.Unconfined) { model.search() }
        // searchFailure is still 429, so the late search fails once the gate opens. The test
        // expects clear to win, leaving the results Idle rather than showing the rate-limit
        // message.
        model.clear()
        cleared.complete(Unit)
        late.join()
        assertEquals(SearchModel.Results.Idle, model.state.value.results)
    }
}
