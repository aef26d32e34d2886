/*
 * Tests TimelineStore against FakeApi, an in-memory server that keeps items per month and records
 * each page request as month@offset. FakeApi can also answer with stale timeline counts or throw
 * codes from a queue of failures. Each store is built with a page size of 2, no retry delay, a
 * counter for unauthorized calls and the Unconfined dispatcher, so every test runs straight
 * through inside runBlocking. The tests cover paging on demand, recovery when a page total
 * disagrees with the timeline, offset translation after trash and refresh, and the retry and
 * sign-out rules on failure.
 */
package com.fendedex.backup.library

import com.fendedex.backup.net.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TimelineStoreTest {
    /** A server holding [months] of items, newest first; [staleTimelines] first answers report the old counts. */
    private class FakeApi(val months: MutableMap<String, MutableList<String>>) : TimelineApi {
        /**
         * Each listMedia call appends month@offset, so a test can check which pages were fetched
         * and in what order.
         */
        val listed = ArrayList<String>()
        var staleTimelines = 0
        var timelineFailures = ArrayDeque<Int>()
        /**
         * These sizes are taken at construction. Stale answers keep reporting them even after
         * items are added.
         */
        private val oldCounts = months.mapValues { it.value.size }

        override suspend fun timeline(): LibraryTimeline {
            timelineFailures.removeFirstOrNull()?.let { throw ApiException(it, "") }
            // The decrement comes after the check. With staleTimelines at 1, the first call sees 1
            // > 0 and answers stale, then the counter drops to 0 and later calls report current
            // counts.
            val stale = staleTimelines-- > 0
            return LibraryTimeline(
                total = months.values.sumOf { it.size },
                months = months.map { (m, items) -> LibraryTimeline.Month(m, if (stale) oldCounts.getValue(m) else items.size, items.first()) },
            )
        }

        override suspend fun listMedia(month: String?, offset: Int, limit: Int): MediaPage {
            listed += "$month@$offset"
            val items = months.getValue(month!!)
            return MediaPage(items.drop(offset).take(limit).map { MediaItem(it, MediaKind.PHOTO, originalFilename = it) }, items.size)
        }

        override suspend fun moveToTrash(hashes: List<String>) {
            months.values.forEach { it.removeAll(hashes) }
            // Empty months are removed here, because timeline() calls items.first() on every
            // month, which would throw on an empty list.
            months.values.removeAll { it.isEmpty() }
        }
    }

    private var unauthorized = 0

    private fun store(api: FakeApi) =
        TimelineStore(api, pageSize = 2, retryDelayMs = 0, onUnauthorized = { unauthorized++ }, main = Dispatchers.Unconfined)

    private fun library() = FakeApi(linkedMapOf("2026-11" to mutableListOf("a", "b", "c"), "2026-10" to mutableListOf("d", "e")))

    @Test
    fun loadsPagesOnDemand() = runBlocking {
        val api = library()
        val store = store(api)
        store.load()
        assertEquals(5, store.count)
        assertNull(store.item(0))
        // With pages of 2, offset 1 loads 2026-11@0, which also covers offset 0. Offset 2 then
        // loads 2026-11@2. Offset 4 loads 2026-10@0, since 2026-10 starts at offset 3.
        store.ensureLoaded(1)
        assertEquals("b", store.item(1)?.hash)
        assertNull(store.item(2))
        store.ensureLoaded(2)
        store.ensureLoaded(4)
        assertEquals("c", store.item(2)?.hash)
        assertEquals("e", store.item(4)?.hash)
        assertEquals(listOf("2026-11@0", "2026-11@2", "2026-10@0"), api.listed)
    }

    @Test
    fun aPageTotalThatDisagreesRefreshesTheTimelineAndFetchesAgain() = runBlocking {
        val api = library()
        // The first timeline still reports 3 for 2026-11 although it now holds four items. The
        // page total of 4 therefore disagrees, the store fetches the timeline again, and count
        // rises from 5 to 6.
        api.staleTimelines = 1
        api.months.getValue("2026-11").add("c2")
        val store = store(api)
        store.load()
        assertEquals(5, store.count)
        store.ensureLoaded(0)
        assertEquals(6, store.count)
        assertEquals("a", store.item(0)?.hash)
        assertTrue(!store.state.value.hasFailedPages)
    }

    @Test
    fun trashRefreshesAndTranslatesOldOffsets() = runBlocking {
        val api = FakeApi(linkedMapOf("2026-12" to mutableListOf("z"), "2026-11" to mutableListOf("a", "b", "c"), "2026-10" to mutableListOf("d", "e")))
        val store = store(api)
        store.load()
        store.ensureLoaded(3)
        val before = store.revision
        store.trash(3)
        assertEquals(before + 1, store.revision)
        assertEquals(5, store.count)
        // Offset 3 was the last of 2026-11, which now holds two: it lands on that section's last.
        assertEquals(2, store.translate(3, before))

        api.months.remove("2026-11")
        store.refresh()
        // 2026-11 is gone: an offset in it lands on the first section that sorts before it.
        assertEquals(1, store.translate(2, store.revision - 1))
        assertEquals(listOf("2026-12", "2026-10"), store.state.value.index?.sections?.map { it.id })
    }

    @Test
    fun failuresRetryOnceThenShowAndUnauthorizedEndsTheSession() = runBlocking {
        val api = library()
        // The single 503 is used up by the first attempt, and the retry succeeds.
        api.timelineFailures.addAll(listOf(503))
        val retried = store(api)
        retried.load()
        assertEquals(TimelineStore.Phase.Loaded, retried.state.value.phase)

        // Two 500s fail both the attempt and its one retry, so the store shows Failed.
        api.timelineFailures.addAll(listOf(500, 500))
        val failed = store(api)
        failed.load()
        assertTrue(failed.state.value.phase is TimelineStore.Phase.Failed)

        // A 401 is not retried: the phase returns to Idle and onUnauthorized runs once.
        api.timelineFailures.add(401)
        val signedOut = store(api)
        signedOut.load()
        assertEquals(TimelineStore.Phase.Idle, signedOut.state.value.phase)
        assertEquals(1, unauthorized)
        // The first store loaded after its retry, so it records when it loaded.
        assertNotNull(retried.state.value.lastLoadedAtMs)
    }
}
