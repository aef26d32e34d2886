/*
 * Keeps the library on the main dispatcher as a timeline index plus a sparse map of fetched pages
 * keyed by section and page number, and publishes every change as one immutable State. Loading,
 * refreshing and trashing all go through apply, which compares section counts with the previous
 * index, invalidates the sections that changed and bumps the revision. locate turns a global row
 * offset into a section page and an offset within it; ensureLoaded records recent positions,
 * evicts distant pages and fetches the page it needs. A version counter per section makes a fetch
 * that finishes after its section was invalidated throw its result away.
 */
package com.fendedex.backup.library

import com.fendedex.backup.net.ApiClient
import com.fendedex.backup.net.ApiException
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The windowed, reconciling library store.
 *
 * The timeline is held as a [TimelineIndex]. Media is fetched lazily in pages around what the user
 * viewed, and pages more than [windowPages] pages away are evicted, never the whole library.
 * Reconciliation is [didTrash]/[refresh]: a page whose total disagrees with the index triggers a
 * timeline refresh and a retry, and only the [recent] positions are reloaded rather than everything.
 */
class TimelineStore(
    private val api: TimelineApi,
    private val pageSize: Int = 200,
    private val windowPages: Int = 10,
    private val retryDelayMs: Long = 500,
    private val onUnauthorized: () -> Unit,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val locale: Locale = Locale.getDefault(),
) : MediaSequence {

    /**
     * Failed is only set while no index exists, so a failed reload never hides a library that is
     * already shown; a 401 returns the phase to Idle.
     */
    sealed class Phase {
        object Idle : Phase()
        object Loading : Phase()
        object Loaded : Phase()
        object Empty : Phase()
        data class Failed(val message: String) : Phase()
    }

    /**
     * Immutable published snapshot, emitted once per change by [publish]. [pagesVersion] bumps on
     * every publish so a collector can tell two distinct emissions apart, and [lastLoadedAtMs] is the
     * wall-clock time of the last applied timeline.
     */
    data class State(
        val index: TimelineIndex? = null,
        val phase: Phase = Phase.Idle,
        val revision: Int = 0,
        val hasFailedPages: Boolean = false,
        val lastLoadedAtMs: Long? = null,
        val pagesVersion: Int = 0,
    )

    /**
     * Only publish writes this, so each emission carries all the mutable fields together.
     */
    private val _state = MutableStateFlow(State())

    /** The published store state. */
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Emits only when apply installs a new index, not on page or phase changes.
     */
    override val revisions: Flow<Int> = state.map { it.revision }.distinctUntilChanged()

    /**
     * pagesVersion rises on every publish, so this emits on each one, including phase-only
     * changes.
     */
    override val updates: Flow<Int> = state.map { it.pagesVersion }.distinctUntilChanged()

    override val count: Int get() = index?.total ?: 0
    override val revision: Int get() = revisionValue

    private data class PageKey(val section: String, val page: Int)
    private data class Position(val section: String, val local: Int) // last row touched

    /**
     * Null until the first successful apply; count and locate treat that as an empty library.
     */
    private var index: TimelineIndex? = null
    private var revisionValue: Int = 0
    private var phase: Phase = Phase.Idle
    /**
     * The index replaced by the latest change; translate uses it for offsets exactly one revision
     * old.
     */
    private var previousIndex: TimelineIndex? = null
    /**
     * Pages whose request failed or whose total disagreed with the index; invalidate clears them
     * per section and retryFailed clears them all.
     */
    private val failed = HashSet<PageKey>()
    private var lastLoadedAtMs: Long? = null
    private var pagesVersion: Int = 0

    private val pages = HashMap<PageKey, List<MediaItem>>()
    private val inFlight = HashSet<PageKey>()
    /**
     * fetch reads this before and after its request to detect that the section was invalidated
     * while it was suspended.
     */
    private val sectionVersions = HashMap<String, Int>()
    private val recent = ArrayDeque<Position>() // MRU, newest first
    /**
     * Centre of the eviction window in evictFarPages.
     */
    private var lastRequestedOffset = 0
    private var isRefreshing = false

    /** Loads the timeline; shows loading and failure phases only while nothing is loaded yet. */
    suspend fun load(): Unit = withContext(main) {
        // Showing Loading only on the first load keeps a reload from blanking a library that is
        // already shown.
        if (index == null) {
            phase = Phase.Loading
            publish()
        }
        try {
            apply(retryingOnce { api.timeline() })
        } catch (e: ApiException) {
            // handleUnauthorized has already set Idle and called back, so no failure phase is
            // shown.
            if (handleUnauthorized(e)) return@withContext
            if (index == null) {
                phase = Phase.Failed(messageFor(e))
                publish()
            }
        }
    }

    override fun item(at: Int): MediaItem? {
        // Null both for an offset outside every section and for a page not yet loaded.
        val (key, offset) = locate(at) ?: return null
        return pages[key]?.getOrNull(offset)
    }

    override fun didFailToLoad(index: Int): Boolean = locate(index)?.let { it.first in failed } == true

    override suspend fun ensureLoaded(around: Int) = withContext(main) {
        val idx = index ?: return@withContext
        val section = idx.section(around) ?: return@withContext
        // Example with pageSize 200: around 1450 in a section starting at 1000 gives local 450,
        // page 2 of that section.
        val local = around - section.start
        lastRequestedOffset = around
        remember(Position(section.id, local))
        // Eviction runs before the fetch, and fetch does nothing if the page is already held.
        evictFarPages()
        fetch(PageKey(section.id, local / pageSize), section.count)
    }

    /** Re-fetch the timeline, then reload the missing pages around the recent positions. */
    suspend fun refresh() = withContext(main) { if (refreshTimeline()) reloadMissing() }

    /** Clears the failed pages and reloads the recent ones. */
    suspend fun retryFailed() = withContext(main) {
        failed.clear()
        publish()
        reloadMissing()
    }

    /** Maps a row offset seen at [fromRevision] onto the current index. */
    override fun translate(index: Int, fromRevision: Int): Int {
        if (fromRevision == revisionValue) return index
        val previous = previousIndex
        val current = this.index
        val section = previous?.section(index)
        // Only a one-revision gap can be mapped by section, because only one earlier index is
        // kept.
        if (fromRevision == revisionValue - 1 && previous != null && current != null && section != null) {
            val local = index - section.start
            val same = current.sections.firstOrNull { it.id == section.id }
            // Example: local 250 in a section that now holds 100 rows maps to the section's start
            // plus 99.
            if (same != null) return same.start + minOf(local, same.count - 1)
            // The section is gone: land on the first section that sorts before it.
            val key = sortKey(section.id)
            val next = current.sections.firstOrNull { sortKey(it.id) < key }
            if (next != null) return next.start
            // No earlier section exists: land on the last row, or 0 when the library is empty.
            return maxOf(count - 1, 0)
        }
        // Older revisions only clamp the offset into the current range.
        return index.coerceIn(0, maxOf(count - 1, 0))
    }

    override suspend fun trash(at: Int): Unit = withContext(main) {
        // The page key is read before the request so its section can be invalidated afterwards; an
        // error from moveToTrash reaches the caller.
        val (key, _) = locate(at) ?: return@withContext
        val item = item(at) ?: return@withContext
        api.moveToTrash(listOf(item.hash))
        invalidate(key.section)
        refresh()
    }

    /** Drops the loaded sections that held the trashed [hash] and refreshes. */
    suspend fun didTrash(hash: String) = withContext(main) {
        // Only loaded pages are searched, so a hash in an evicted page invalidates nothing here
        // and relies on apply's count comparison.
        val affected = pages.filterValues { rows -> rows.any { it.hash == hash } }.keys.map { it.section }.toSet()
        for (section in affected) invalidate(section)
        refresh()
    }

    /**
     * Re-reads the timeline every [everyMs] until its total reaches [count], or [attempts] run out.
     */
    suspend fun refreshUntil(count: Int, attempts: Int = 15, everyMs: Long = 2_000): Unit = withContext(main) {
        repeat(attempts) {
            delay(everyMs)
            // A skipped or unauthorized refresh still uses up one attempt.
            if (!refreshTimeline()) return@repeat
            if (this@TimelineStore.count >= count) return@withContext
        }
    }

    /** Yields, at most 200 times, until no page loads are in flight. */
    suspend fun settle() {
        // Each yield lets other coroutines finish their requests; after 200 yields it returns even
        // if loads remain.
        repeat(200) { if (inFlight.isEmpty()) return; yield() }
    }

    private suspend fun fetch(key: PageKey, expected: Int, retries: Int = 1) {
        // Makes repeated requests for a page that is already held or loading cheap.
        if (key in pages || key in inFlight) return
        inFlight.add(key)
        val version = sectionVersions[key.section] ?: 0
        try {
            val page = try {
                retryingOnce { api.listMedia(key.section, key.page * pageSize, pageSize) }
            } finally {
                // Cleared in finally so a failed request does not keep blocking later fetches of
                // this key.
                inFlight.remove(key)
            }
            // The section changed during the request, so the page is dropped and recent positions
            // are reloaded against the new index without further retries.
            if (version != sectionVersions[key.section] ?: 0) {
                reloadMissing(retries = 0)
                return
            }
            // A total that differs from the section's count means the index is stale; with a retry
            // left and a refresh that really changed the revision, the page is fetched again
            // against the new count.
            if (page.total != expected) {
                val beforeRevision = revisionValue
                if (retries > 0 && refreshTimeline() && revisionValue != beforeRevision) {
                    index?.sections?.firstOrNull { it.id == key.section }?.let {
                        fetch(PageKey(key.section, key.page), it.count, retries - 1)
                        reloadMissing(retries = 0)
                        return
                    }
                }
                // Also reached when the section is missing from the refreshed index.
                failed.add(key)
                publish()
                return
            }
            failed.remove(key)
            pages[key] = page.rows
            publish()
        } catch (e: ApiException) {
            if (handleUnauthorized(e)) return
            // Failures in a section invalidated meanwhile are not recorded.
            if (version == sectionVersions[key.section] ?: 0) {
                failed.add(key)
                publish()
            }
        }
    }

    private fun apply(timeline: LibraryTimeline) {
        val next = TimelineIndex.from(timeline, locale)
        // The time and phase are updated even when the index is unchanged, and that case still
        // publishes without bumping the revision.
        lastLoadedAtMs = System.currentTimeMillis()
        phase = if (next.total == 0) Phase.Empty else Phase.Loaded
        if (next == index) {
            publish()
            return
        }
        val oldCounts = index?.sections.orEmpty().associate { it.id to it.count }
        val newCounts = next.sections.associate { it.id to it.count }
        // Example: old counts {a:5, b:3} and new {b:3, c:2} invalidate a and c but keep b's pages.
        for (id in (oldCounts.keys + newCounts.keys)) if (oldCounts[id] != newCounts[id]) invalidate(id)
        previousIndex = index
        index = next
        revisionValue += 1
        publish()
    }

    private fun invalidate(sectionId: String) {
        // Bumping the version is what makes in-flight fetches for this section discard their
        // result.
        sectionVersions[sectionId] = (sectionVersions[sectionId] ?: 0) + 1
        pages.keys.removeAll { it.section == sectionId }
        failed.removeAll { it.section == sectionId }
    }

    private suspend fun refreshTimeline(): Boolean {
        // A caller that finds a refresh running gets false and does nothing.
        if (isRefreshing) return false
        isRefreshing = true
        return try {
            val timeline = try {
                retryingOnce { api.timeline() }
            } catch (e: ApiException) {
                if (handleUnauthorized(e)) return false
                // Other failures return true without applying, so callers carry on with the
                // current index.
                return true
            }
            apply(timeline)
            true
        } finally {
            isRefreshing = false
        }
    }

    private suspend fun reloadMissing(retries: Int = 1) {
        val idx = index ?: return
        // Iterates a copy because fetch suspends and remember may change recent meanwhile.
        for (recentPosition in recent.toList()) {
            val section = idx.sections.firstOrNull { it.id == recentPosition.section } ?: continue
            // Positions past a section's new end are skipped.
            if (recentPosition.local >= section.count) continue
            val key = PageKey(section.id, recentPosition.local / pageSize)
            if (key !in pages) fetch(key, section.count, retries)
        }
    }

    private fun remember(position: Position) {
        // A newer position in the same section page replaces the older one, and at most six are
        // kept.
        recent.removeAll { it.section == position.section && it.local / pageSize == position.local / pageSize }
        recent.addFirst(position)
        while (recent.size > 6) recent.removeLast()
    }

    private fun evictFarPages() {
        val idx = index ?: return
        val starts = idx.sections.associate { it.id to it.start }
        val window = windowPages * pageSize
        pages.keys.filter {
            // Example: windowPages 10 and pageSize 200 give a 2000-row window; a page starting at
            // global row 5000 is dropped when the last request was at 2900. A section absent from
            // the index counts as starting at 0.
            kotlin.math.abs(((starts[it.section] ?: 0) + it.page * pageSize) - lastRequestedOffset) > window
        }.forEach { pages.remove(it) }
    }

    private fun locate(at: Int): Pair<PageKey, Int>? {
        val idx = index ?: return null
        val section = idx.section(at) ?: return null
        val local = at - section.start
        // Example: pageSize 200, section start 1000 and at 1450 give page 2 and offset 50.
        return PageKey(section.id, local / pageSize) to local % pageSize
    }

    private fun sortKey(id: String): String = if (id == LibraryFormatting.UNDATED_ID) "" else id

    /**
     * Only transient errors get one retry after retryDelayMs; an exception from the second attempt
     * propagates.
     */
    private suspend fun <T> retryingOnce(make: suspend () -> T): T {
        try {
            return make()
        } catch (e: ApiException) {
            if (!isTransient(e)) throw e
        }
        delay(retryDelayMs)
        return make()
    }

    /**
     * Code 0, which messageFor reports as a connection failure, counts as transient along with 5xx
     * codes.
     */
    private fun isTransient(e: ApiException): Boolean = e.code == ApiClient.CODE_NETWORK_FAILURE || e.code in 500..599

    private fun handleUnauthorized(e: ApiException): Boolean {
        if (e.code != 401) return false
        // The phase returns to Idle and is published before the callback runs.
        phase = Phase.Idle
        publish()
        onUnauthorized()
        return true
    }

    /**
     * Code 0 gets a connection message and every other code a generic one.
     */
    private fun messageFor(e: ApiException): String =
        if (e.code == ApiClient.CODE_NETWORK_FAILURE) "Couldn't reach FendeDex. Check your connection and try again."
        else "Couldn't load your library. Please try again."

    /** Emit the current mutable fields as one immutable [State]. */
    private fun publish() {
        // Bumped on every call so that each emission differs from the one before it.
        pagesVersion += 1
        _state.value = State(index, phase, revisionValue, failed.isNotEmpty(), lastLoadedAtMs, pagesVersion)
    }
}
