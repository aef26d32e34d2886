/*
 * Checks TimelineIndex, built from a fixed timeline of four months and an undated group in the US
 * locale, and GridScroll, which tracks the section at the top of the grid. The first two tests
 * read the index's sections, years, rows and offset lookups. The third drives GridScroll with a
 * clock held in a local variable, so the test can step past a jump's grace period.
 */
package com.fendedex.backup.library

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TimelineIndexTest {
    private val index = TimelineIndex.from(
        LibraryTimeline(
            total = 13,
            months = listOf(
                LibraryTimeline.Month("2026-11", 7, "a"),
                LibraryTimeline.Month("2026-10", 0, "x"),
                LibraryTimeline.Month("2026-09", 2, "b"),
                LibraryTimeline.Month("2025-06", 3, "c"),
            ),
            undated = LibraryTimeline.Undated(1, "d"),
        ),
        Locale.US,
    )

    @Test
    fun buildsSectionsYearsAndRows() {
        // Sections start at running sums of the counts: 2026-11 at 0, 2026-09 at 7 (0 + 7),
        // 2025-06 at 9 (7 + 2) and undated at 12 (9 + 3). 2026-10 has no items and gets no
        // section.
        assertEquals(listOf("2026-11" to 0, "2026-09" to 7, "2025-06" to 9, "undated" to 12), index.sections.map { it.id to it.start })
        assertEquals(13, index.total)
        assertEquals(listOf("2026" to 9, "2025" to 3, "undated" to 1), index.years.map { it.id to it.count })
        assertEquals("2026-11", index.years.first().firstSectionId)
        val firstSection = index.rows.takeWhile { it.id.startsWith("2026-11") }
        // The section's header row comes first, then photo rows #0 to #2. The last row holds only
        // offset 6, the seventh item.
        assertEquals(listOf("2026-11", "2026-11#0", "2026-11#1", "2026-11#2"), firstSection.map { it.id })
        assertEquals(TimelineIndex.RowKind.Photos(6 until 7), firstSection.last().kind)
    }

    @Test
    fun mapsOffsetsRowsAndFractions() {
        assertEquals("2026-09", index.section(8)?.id)
        assertEquals("undated", index.section(12)?.id)
        assertNull(index.section(13))
        assertEquals("2026-11#2", index.rowId(6))
        // 2025-06 starts at offset 9, so adding one gives 10. All three of its items share row #0,
        // so no row #1 exists.
        assertEquals(10, index.offset("2025-06#0")?.plus(1))
        assertNull(index.offset("2025-06#1"))
        assertEquals(9, index.offset("2025-06"))
        assertEquals("undated", index.sectionAt(1.0)?.id)
        // -1.0 lies below the fraction range, yet it still gives the first section.
        assertEquals("2026-11", index.sectionAt(-1.0)?.id)
    }

    @Test
    fun aJumpLocksOutReportsFromOtherSectionsUntilReachedOrExpired() {
        var now = 0L
        // GridScroll reads the time through this lambda, so assigning now moves its clock.
        val scroll = GridScroll { now }
        scroll.willJump("2025-06", index)
        assertEquals("2025-06", scroll.topSectionId)
        assertFalse(scroll.showsPinned)
        assertEquals(0, scroll.activity)
        now = 400
        // At 400 ms a report from 2026-11 is ignored, because the jump to 2025-06 has been neither
        // reached nor timed out.
        scroll.topRowChanged("2026-11#1", index)
        assertEquals("2025-06", scroll.topSectionId)
        // Reaching 2025-06 ends the lock and shows the pinned header. After that, a report from
        // 2026-11 moves the top section at once.
        scroll.topRowChanged("2025-06#0", index)
        assertTrue(scroll.showsPinned)
        scroll.topRowChanged("2026-11#1", index)
        assertEquals("2026-11", scroll.topSectionId)
        assertEquals(2, scroll.activity)

        scroll.willJump("undated", index)
        // Waiting exactly JUMP_GRACE_MS after the jump to undated is enough for a report from
        // another section to win, even though undated was never reached.
        now += GridScroll.JUMP_GRACE_MS
        scroll.topRowChanged("2026-09#0", index)
        assertEquals("2026-09", scroll.topSectionId)
    }
}
