/*
 * Turns month keys, durations and timestamp strings into display text. Input is parsed with fixed
 * patterns under Locale.ROOT, so it reads the same on every device. Month titles and viewer dates
 * are rendered in the caller's locale. Unparseable input yields a fallback text rather than an
 * exception.
 */
package com.fendedex.backup.library

import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Paging/timeline formatting helpers.
 */
object LibraryFormatting {

    /** Month bucket id for items with no date. */
    const val UNDATED_ID = "undated"

    /**
     * DateTimeFormatter is immutable and thread-safe, so these single instances serve every call.
     */
    private val naive: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
    private val yearMonth: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM", Locale.ROOT)

    /** Title for a month bucket id (`YYYY-MM` or [UNDATED_ID]). */
    fun monthTitle(key: String, locale: Locale = Locale.getDefault()): String {
        if (key == UNDATED_ID) return "Undated"
        val ym = try {
            YearMonth.parse(key, yearMonth)
        } catch (_: DateTimeParseException) {
            // A key that fails the yyyy-MM pattern, such as one with month 13, gets the same title
            // as UNDATED_ID.
            return "Undated"
        }
        return ym.format(DateTimeFormatter.ofPattern("MMMM yyyy", locale))
    }

    /**
     * Format a duration as `M:SS` / `H:MM:SS`. Total seconds rounded, never negative.
     */
    fun duration(seconds: Double): String {
        // Example: 3725.4 rounds to 3725, giving h=1, m=2, s=5, so 1:02:05. 59.5 rounds to 60 and
        // shows 1:00, and negative input shows 0:00.
        val total = seconds.roundToLong().coerceAtLeast(0)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // Without hours the minutes are not padded, so 65 seconds shows 1:05. With hours they
        // always get two digits.
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%d:%02d", m, s)
    }

    /**
     * Viewer header date from a naive local timestamp string: MEDIUM date + SHORT time in
     * [locale]. Returns "No date" when null/unparseable.
     */
    fun viewerDate(
        naiveLocal: String?,
        locale: Locale = Locale.getDefault(),
    ): String {
        val ldt = naiveLocal?.let { parseNaive(it) }
            ?: return "No date"
        return ldt.format(
            DateTimeFormatter
                .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(locale)
        )
    }

    /** Parse the first 19 characters as `yyyy-MM-dd'T'HH:mm:ss` (local wall time). */
    private fun parseNaive(value: String): LocalDateTime? {
        // Only the first 19 characters are read, so trailing fractional seconds or a zone suffix
        // are ignored. Shorter strings return null, and viewerDate then shows "No date".
        val head = if (value.length >= 19) value.substring(0, 19) else return null
        return try {
            LocalDateTime.parse(head, naive)
        } catch (_: DateTimeParseException) {
            null
        }
    }
}
