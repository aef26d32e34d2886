/*
 * Drives the search page by publishing one immutable State through a StateFlow. Each suspend entry
 * point runs its API work detached on the model's scope and writes its outcome back with
 * copy-based updates. Search and person views both turn server hashes into media items in a single
 * batch. Navigation keeps a private stack of earlier routes: push saves the current route before
 * replacing it, and back restores it. Results are wrapped in delete-only sequences whose callbacks
 * trash an item, and a 401 calls onUnauthorized instead of showing an error.
 */
package com.fendedex.backup.search

import com.fendedex.backup.library.FixedSequence
import com.fendedex.backup.library.MediaItem
import com.fendedex.backup.library.Person
import com.fendedex.backup.library.SearchApi
import com.fendedex.backup.library.SearchOutcome
import com.fendedex.backup.library.TimelineStore
import com.fendedex.backup.net.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The Search page's view-model: the semantic query, the People archive and one person's photos.
 *
 * The API and store are injected, the main dispatcher and scope overridable. Every API/store call runs
 * on [scope] rather than in the caller's scope ([detached]), so cancelling the caller does not cancel an
 * in-flight call; the caller still awaits these suspend functions. The route stack and per-person photos
 * live here rather than in Compose state. Delete routes through [SearchApi.moveToTrash].
 */
class SearchModel(
    private val api: SearchApi,
    private val store: TimelineStore,
    private val onUnauthorized: () -> Unit,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + main),
) {
    /** The search page's navigation; [back] walks person → archive → home. */
    sealed interface Route {
        /**
         * Home is the initial route; back from it returns false, because the stack is empty at
         * that point.
         */
        data object Home : Route
        data object People : Route
        /**
         * Carries the whole person, so loadPersonPhotos reads the personId from the current route
         * instead of taking a parameter.
         */
        data class Person(val person: com.fendedex.backup.library.Person) : Route
    }

    /**
     * Every change goes through _state.update with copy, which retries against the latest value,
     * so concurrent writers do not overwrite each other's fields.
     */
    data class State(
        val query: String = "",
        val results: Results = Results.Idle,
        val people: List<Person> = emptyList(),
        val allPeople: List<Person>? = null, // null until the archive loads
        // The archive's last fetch failed, as opposed to loading empty; [openPeople] resets it so
        // re-entry fetches again.
        val allPeopleFailed: Boolean = false,
        val personPhotos: PersonPhotos? = null,
        val route: Route = Route.Home,
    )

    /** The mode of the search results area. */
    sealed interface Results {
        /**
         * Shown at start, after clear, after a cancelled search and after a 401.
         */
        data object Idle : Results
        /** A search is in flight. */
        data object Searching : Results
        data class Items(val sequence: FixedSequence) : Results
        /**
         * Covers missing search data, no matches and failed searches, whose text comes from
         * SearchCopy.
         */
        data class Message(val text: String) : Results
    }

    /**
     * A null personPhotos in State means no load has started for the current person; open and back
     * reset it to null.
     */
    sealed interface PersonPhotos {
        data object Loading : PersonPhotos
        data class Items(val sequence: FixedSequence, val capped: Boolean) : PersonPhotos
        data object Empty : PersonPhotos
        data object Failed : PersonPhotos
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    // Back targets, pushed on each navigation and popped by [back].
    private val stack = ArrayDeque<Route>()

    /**
     * Does not start a search; search reads the query when its block runs.
     */
    fun setQuery(q: String) = _state.update { it.copy(query = q) }

    // Counts searches and clears, so a search's response that arrives after a later one is dropped.
    private var searchGeneration = 0

    /** Clear the query and its results. */
    fun clear() {
        searchGeneration++
        _state.update { it.copy(query = "", results = Results.Idle) }
    }

    /** Run [block] on [scope] with [main] rather than in the caller's scope, so cancelling the caller
     *  does not cancel it, then suspend until it finishes. */
    private suspend fun <T> detached(block: suspend () -> T): T =
        scope.async(context = main) { block() }.await()

    /** Search the whole library: the query yields ranked hashes, resolved in one batch to media items.
     *  A failure shows a message; a 401 signs out instead. */
    suspend fun search() {
        detached {
            val query = _state.value.query.trim()
            // A blank or whitespace-only query returns without touching results, so earlier
            // results stay on screen.
            if (query.isEmpty()) return@detached
            val generation = ++searchGeneration
            _state.update { it.copy(results = Results.Searching) }
            val outcome = try {
                when (val result = api.search(query)) {
                    SearchOutcome.NoSearchData -> Results.Message(SearchCopy.NO_SEARCH_DATA)
                    is SearchOutcome.Results -> {
                        // An empty list here, whether no hashes came back or none resolved, shows
                        // the no-matches message.
                        val items = api.mediaByHashes(result.hashes)
                        if (items.isEmpty()) Results.Message(SearchCopy.NO_MATCHES)
                        else Results.Items(resultsSequence(items))
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation only comes from the model's own scope, not the caller; resetting to
                // Idle keeps the spinner from sticking, and the rethrow ends the coroutine as
                // cancelled.
                _state.update { it.copy(results = Results.Idle) }
                throw e
            } catch (e: ApiException) {
                if (e.code == 401) { // sign out instead of showing an error
                    _state.update { it.copy(results = Results.Idle) }
                    onUnauthorized()
                    return@detached
                }
                Results.Message(SearchCopy.message(e))
            } catch (e: Exception) {
                Results.Message(SearchCopy.message(e))
            }
            // Reached for both successes and non-401 failures, which became messages above, unless
            // a later search or clear has replaced this one.
            if (generation == searchGeneration) _state.update { it.copy(results = outcome) }
        }
    }

    /** A delete-only [FixedSequence] over the search results. Each delete trashes the item; deleting the
     *  last one shows the no-matches message. */
    private fun resultsSequence(items: List<MediaItem>): FixedSequence {
        // lateinit lets the delete callback read seq.count, because the sequence only exists once
        // its constructor returns.
        lateinit var seq: FixedSequence
        seq = FixedSequence(items) { item ->
            trash(item)
            // Checked after trash succeeds, so a failed trash keeps the results. With a one-item
            // sequence, count is 1 and the message replaces the results.
            if (seq.count <= 1) _state.update { it.copy(results = Results.Message(SearchCopy.NO_MATCHES)) }
        }
        return seq
    }

    /** Move the item to the server's trash, then forget it locally on a best-effort basis; only
     *  cancellation escapes the forget. A failing trash call propagates. */
    private suspend fun trash(item: MediaItem) {
        // If this throws, the local forget is skipped and the exception reaches the sequence's
        // callback, skipping its empty check too.
        api.moveToTrash(listOf(item.hash))
        try {
            store.didTrash(item.hash)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Best-effort forget.
        }
    }

    /** The Home strip's roster. Best-effort: a failed load leaves it empty, and a 401 signs out. The
     *  archive is [loadAllPeople]. */
    suspend fun loadPeople() {
        detached {
            val people = try {
                // Passes false for the Home strip, where loadAllPeople passes true for the
                // archive.
                api.people(false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                if (e.code == 401) onUnauthorized()
                // After a 401 the roster is still written as empty, following the sign-out
                // callback.
                emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            _state.update { it.copy(people = people) }
        }
    }

    /** Load all people, named and unnamed, for the archive. A 401 signs out; any failure leaves an empty
     *  archive and sets [State.allPeopleFailed]. */
    suspend fun loadAllPeople() {
        detached {
            try {
                val all = api.people(true)
                _state.update { it.copy(allPeople = all, allPeopleFailed = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is ApiException && e.code == 401) onUnauthorized()
                // Writing an empty list rather than null, together with the flag, tells a failed
                // load apart from an archive that is still loading.
                _state.update { it.copy(allPeople = emptyList(), allPeopleFailed = true) }
            }
        }
    }

    /** Open the archive. After a failed load, resets `allPeople` to null and clears the failure flag so
     *  the archive is fetched again. */
    fun openPeople() {
        // A loaded archive, or one still null, is left alone; only a failed one is cleared.
        if (_state.value.allPeopleFailed) _state.update { it.copy(allPeople = null, allPeopleFailed = false) }
        push(Route.People)
    }

    /** Open a person's timeline, clearing any earlier person's photos; [loadPersonPhotos] fills them. */
    fun open(person: Person) {
        // Cleared before the push, so the new route never shows the previous person's photos.
        _state.update { it.copy(personPhotos = null) }
        push(Route.Person(person))
    }

    private fun push(route: Route) {
        // The current route is saved before it is replaced; opening the same route twice stacks it
        // twice.
        stack.addLast(_state.value.route)
        _state.update { it.copy(route = route) }
    }

    /** Pop one level; returns false when there is nothing to go back to. Person photos are kept only when
     *  returning to a person route. */
    fun back(): Boolean {
        // With an empty stack, returns false and leaves the state unchanged.
        val previous = stack.removeLastOrNull() ?: return false
        _state.update {
            // Going back from the archive to Home, for example, drops any person photos.
            it.copy(route = previous, personPhotos = if (previous is Route.Person) it.personPhotos else null)
        }
        return true
    }

    /** Load the current person route's photos, resolved to media items. The result is written only while
     *  the route still shows that person; a cancelled load clears the loading state, and a 401 signs out. */
    suspend fun loadPersonPhotos() {
        detached {
            // Reading the route inside the block means a load started with no person route does
            // nothing.
            val person = (_state.value.route as? Route.Person)?.person ?: return@detached
            _state.update { it.copy(personPhotos = PersonPhotos.Loading) }
            val photos = try {
                val response = api.personMedia(person.personId)
                val items = api.mediaByHashes(response.hashes)
                // capped is passed through from the response unchanged.
                if (items.isEmpty()) PersonPhotos.Empty else PersonPhotos.Items(personSequence(items), response.capped)
            } catch (e: CancellationException) {
                // Clears the state only while it is still Loading, so a result written meanwhile
                // survives.
                _state.update { if (it.personPhotos == PersonPhotos.Loading) it.copy(personPhotos = null) else it }
                throw e
            } catch (e: ApiException) {
                // Signs out and returns without writing a result.
                if (e.code == 401) { onUnauthorized(); return@detached }
                PersonPhotos.Failed
            } catch (e: Exception) {
                PersonPhotos.Failed
            }
            _state.update {
                // Drops the result if the route has moved on: load for person A, open person B
                // meanwhile, and A's photos are discarded because the personIds differ.
                if ((it.route as? Route.Person)?.person?.personId == person.personId) it.copy(personPhotos = photos) else it
            }
        }
    }

    /** A delete-only [FixedSequence] over one person's photos. Each delete trashes the item; deleting the
     *  last one shows the empty state. */
    private fun personSequence(items: List<MediaItem>): FixedSequence {
        lateinit var seq: FixedSequence
        seq = FixedSequence(items) { item ->
            trash(item)
            // Same rule as the search results: deleting from a one-item sequence switches to
            // Empty.
            if (seq.count <= 1) _state.update { it.copy(personPhotos = PersonPhotos.Empty) }
        }
        return seq
    }

}
