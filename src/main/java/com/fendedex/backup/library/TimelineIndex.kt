/*
 * Lays out the library's photos as one contiguous offset space: each non-empty month gets a start
 * and count in timeline order, and the undated bucket comes last. The factory makes one pass with
 * a running cursor to build the sections and year summaries. It then splits each section into a
 * header row plus photo rows of up to three cells. The lookup methods translate between cell
 * offsets, scrubber fractions, row anchors and row indices, and they depend on sections being
 * sorted by start, which the cursor guarantees.
 */
package com.fendedex.backup.library

import java.util.Locale

/**
 * The library's month-sectioned timeline model, built from a [LibraryTimeline] snapshot.
 *
 * Row identity and the grid cells share one offset space, so the cell index maps directly to
 * its row-anchor suffix.
 *
 * Identity is count-free: each section's grouping id, the year id a 4-char prefix, a row anchor
 * `"sectionId#chunk"`. Month headers get their titles via [LibraryFormatting.monthTitle].
 */
data class TimelineIndex(
    /** Total photo count — the shared offset space for cells, anchors and the scrubber extents. */
    val total: Int,
    /** Month sections in timeline order, plus a trailing undated section when it has photos. */
    val sections: List<Section>,
    /** One summary per run of months in the same year, plus the undated entry, in section order. */
    val years: List<Year>,
    /** The flat row list: a header per section followed by its photo rows of up to [COLUMNS] cells. */
    val rows: List<Row>,
) {
    /** One month (or the undated bucket) — a contiguous offset range in cell order. */
    data class Section(
        /** Grouping id (`YYYY-MM`, or `"undated"`), never the title. */
        val id: String,
        val title: String,
        val start: Int,
        val count: Int,
    )

    /**
     * Only adjacent months merge into one entry, because the builder compares each month only
     * against the last year added; its count is the sum of that run.
     */
    data class Year(
        /** The first four chars of the month id — count-free, stable. */
        val id: String,
        val title: String,
        val count: Int,
        /** First section in this year's run. */
        val firstSectionId: String,
        /** Cover hash of the year's first month. */
        val coverHash: String,
    )

    /**
     * Header rows carry no offsets, while Photos rows carry their cell offsets, for example 3
     * until 5 for a final two-cell row.
     */
    sealed class RowKind {
        data class Header(val title: String) : RowKind()
        data class Photos(val offsets: IntRange) : RowKind()
    }

    /** One row of the grid. [id] is the section id for a header, `"sectionId#chunk"` for photos. */
    data class Row(val id: String, val kind: RowKind)

    /** The section containing [containing], binary-searched, or null outside the index. */
    fun section(containing: Int): Section? {
        /**
         * Rejecting out-of-range offsets first also guarantees that sections is non-empty below,
         * since total is positive only when some section has photos.
         */
        if (containing !in 0 until total) return null
        var lo = 0
        var hi = sections.size - 1
        while (lo < hi) {
            // Rounding mid up keeps the loop moving when lo becomes mid, and the loop settles on
            // the last section whose start is at most the offset; with starts 0, 5 and 12, offset
            // 7 gives index 1.
            val mid = (lo + hi + 1) / 2
            if (sections[mid].start <= containing) lo = mid else hi = mid - 1
        }
        return sections[lo]
    }

    /**
     * Maps a scrubber fraction (0 = top, 1 = bottom) to the section there
     * (sampled at the matching offset). Null only when the library is empty.
     */
    fun sectionAt(fraction: Double): Section? {
        if (total <= 0) return null
        val clamped = fraction.coerceIn(0.0, 1.0)
        // A fraction of exactly 1 would give offset total, so it is capped at total - 1; with
        // total 10, fraction 0.55 gives offset 5.
        return section((clamped * total).toInt().coerceAtMost(total - 1))
    }

    /** The normalized scrubber position (0 = top) of [atOffset]. */
    fun fraction(atOffset: Int): Double =
        if (total <= 0) 0.0 else (atOffset.toDouble() / total).coerceIn(0.0, 1.0)

    /** The row anchor enclosing the cell at [containing], or null outside the index. */
    fun rowId(containing: Int): String? {
        val section = section(containing) ?: return null
        // The chunk is the zero-based row within the section: for a section starting at 5, offset
        // 12 gives (12 - 5) / 3 = 2, so the anchor is "id#2".
        return "${section.id}#${(containing - section.start) / COLUMNS}"
    }

    /** The first cell offset of the row [ofRow] names, or null when it no longer resolves. */
    fun offset(ofRow: String): Int? {
        val parts = ofRow.split('#')
        // Sections are matched by a linear scan on id, and a bare section id resolves to its first
        // cell.
        val section = sections.firstOrNull { it.id == parts[0] } ?: return null
        when (parts.size) {
            1 -> return section.start
            2 -> {
                val chunk = parts[1].toIntOrNull() ?: return null
                // Chunks past the section's photos are refused; for a count of 7, chunks 0 to 2
                // resolve and chunk 3 fails because 9 is at least 7.
                if (chunk < 0 || chunk * COLUMNS >= section.count) return null
                return section.start + chunk * COLUMNS
            }
        }
        return null
    }

    /** The index of the row [id] in [rows], or null if unknown. */
    fun rowIndex(id: String): Int? = rowIndexById[id]

    /**
     * This map is built once when the index is constructed, so rowIndex is a hash lookup rather
     * than a scan of rows.
     */
    private val rowIndexById: Map<String, Int> = rows.withIndex().associate { (index, row) -> row.id to index }

    companion object {
        const val COLUMNS = 3

        /**
         * Builds the index from [timeline]'s grouped month counts, skipping empty months.
         * [locale] is used for the month titles.
         */
        fun from(
            timeline: LibraryTimeline,
            locale: Locale = Locale.getDefault(),
        ): TimelineIndex {
            val sections = mutableListOf<Section>()
            val years = mutableListOf<Year>()
            var cursor = 0

            for (month in timeline.months) {
                // Months with a zero or negative count get no section, so they add no header and
                // leave the cursor where it was.
                if (month.count <= 0) continue
                sections += Section(
                    id = month.month,
                    title = LibraryFormatting.monthTitle(month.month, locale),
                    start = cursor,
                    count = month.count,
                )
                cursor += month.count
                // The year's title is the raw four-character prefix, and its cover comes from the
                // first month of the run.
                val yearId = month.month.take(4)
                val lastYear = years.lastOrNull()
                if (lastYear != null && lastYear.id == yearId) {
                    years[years.lastIndex] = lastYear.copy(count = lastYear.count + month.count)
                } else {
                    years += Year(
                        id = yearId,
                        title = yearId,
                        count = month.count,
                        firstSectionId = month.month,
                        coverHash = month.coverHash,
                    )
                }
            }

            // Undated photos are placed after every dated month, so their offsets follow all month
            // offsets.
            timeline.undated?.takeIf { it.count > 0 }?.let { undated ->
                sections += Section(LibraryFormatting.UNDATED_ID, "Undated", cursor, undated.count)
                // The undated bucket also gets its own year entry.
                years += Year(LibraryFormatting.UNDATED_ID, "Undated", undated.count, LibraryFormatting.UNDATED_ID, undated.coverHash)
                cursor += undated.count
            }

            // The capacity is only a sizing hint: two slots per section plus one per full row.
            val rows = ArrayList<Row>(sections.size * 2 + cursor / COLUMNS)
            for (section in sections) {
                rows += Row(section.id, RowKind.Header(section.title))
                val end = section.start + section.count
                var chunk = 0
                var rowStart = section.start
                while (rowStart < end) {
                    // The last row of a section may be short; a count of 7 from start 5 gives rows
                    // 5 until 8, 8 until 11 and 11 until 12.
                    val rowEnd = minOf(rowStart + COLUMNS, end)
                    rows += Row("${section.id}#$chunk", RowKind.Photos(rowStart until rowEnd))
                    chunk++
                    rowStart += COLUMNS
                }
            }

            // The final cursor equals the sum of all section counts, which is why it serves as
            // total.
            return TimelineIndex(total = cursor, sections = sections, years = years, rows = rows)
        }
    }
}
