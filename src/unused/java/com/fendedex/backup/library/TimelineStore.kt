/*
 * Keeps one fetched library timeline in a state flow and uses a private phase to decide which
 * fetch may run. load moves the phase from Idle to Loading, then to Ready on success or back to
 * Idle on failure. refresh only runs from Ready and always returns to Ready. refreshUntil polls
 * refresh. Observers read the whole state or the mapped revision flows.
 */
package com.fendedex.backup.library

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/**
 * Holds the one fetched copy of the library.
 */
class TimelineStore(private val api: TimelineApi) {

    /**
     * Each fetch publishes a new instance of this snapshot, and observers compare revisions to
     * notice a swapped timeline.
     */
    data class State(
        val timeline: LibraryTimeline? = null,
        /** Human-readable failure from the last fetch; null when it worked. */
        val error: String? = null,
        /** Bumps every time a new timeline is swapped in. */
        val revision: Int = 0,
        /** Bumps when a single page changes, separately from [revision]. */
        val pagesVersion: Int = 0,
    )

    sealed class Phase {
        /** Nothing loaded and no fetch in flight. */
        object Idle : Phase()
        object Loading : Phase()
        object Ready : Phase()
        object Refreshing : Phase()
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Kept outside the flow and read only here, so load and refresh act as mutually exclusive
     * gates.
     */
    private var phase: Phase = Phase.Idle

    /** Number of items in the loaded timeline, 0 before it arrives. */
    val count: Int get() = _state.value.timeline?.items?.size ?: 0

    /** [State.revision] of every state. */
    val revisions: Flow<Int> = _state.map { it.revision }

    /** [State.pagesVersion] of every state. */
    val pagesVersions: Flow<Int> = _state.map { it.pagesVersion }

    /** Fetch the timeline once; no-ops if it is already loaded or a fetch is in
     * flight. */
    suspend fun load() {
        if (phase != Phase.Idle) return
        phase = Phase.Loading
        // Clears a stale error before fetching, while any existing timeline stays visible.
        _state.value = _state.value.copy(error = null)
        runCatching { api.timeline() }
            .onSuccess { timeline ->
                _state.value = State(timeline = timeline, revision = 1)
                phase = Phase.Ready
            }
            .onFailure { e ->
                // Back to Idle so a later call can retry; a cancelled caller gets no error.
                if (e is CancellationException) { phase = Phase.Idle; throw e }
                _state.value = _state.value.copy(
                    error = e.message ?: e::class.simpleName,
                )
                phase = Phase.Idle
            }
    }

    /**
     * Re-fetch the timeline and swap it in, keeping the old one when the fetch fails.
     */
    suspend fun refresh() {
        // Needs a successful load first, so it does nothing while Idle, Loading or already
        // Refreshing.
        if (phase != Phase.Ready) return
        phase = Phase.Refreshing
        runCatching { api.timeline() }
            .onSuccess { timeline ->
                _state.value = _state.value.copy(
                    timeline = timeline,
                    error = null,
                    revision = _state.value.revision + 1,
                )
            }
            .onFailure { e ->
                // Keep the timeline: a failed sync only reports its error.
                if (e is CancellationException) { phase = Phase.Ready; throw e }
                _state.value = _state.value.copy(
                    error = e.message ?: e::class.simpleName,
                )
            }
        // Runs after either outcome, so a failed refresh still allows the next one.
        phase = Phase.Ready
    }

    /**
     * Repeat [refresh] until the library holds at least [count] items, the attempts
     * run out or nothing is loaded, waiting [everyMs] between tries. At least one
     * attempt is always made.
     */
    suspend fun refreshUntil(
        count: Int,
        attempts: Int,
        everyMs: Long,
    ) = coroutineScope {
        // Zero or negative attempts still give one try.
        val tries = maxOf(attempts, 1)
        for (i in 1..tries) {
            refresh()
            // Qualified because the parameter shadows the property. For example, with count=10 and
            // attempts=3, it stops as soon as 10 items exist, and otherwise returns after the
            // third try. It also stops when the phase is Idle, because nothing is loaded and
            // refresh would keep doing nothing.
            if (this@TimelineStore.count >= count || i == tries || phase == Phase.Idle) {
                return@coroutineScope
            }
            // Reached only between tries, never after the last one.
            delay(everyMs)
        }
    }
}
