/*
 * Holds the fixed English strings for the description search screens, plus two helpers. One
 * formats the truncation notice with a photo count. The other turns a failed search's exception
 * into an error sentence.
 */
package com.fendedex.backup.search

import com.fendedex.backup.net.ApiException

/**
 * User-facing copy for Describe Search.
 */
object SearchCopy {
    /**
     * The placeholder keeps its dash and curly quotes as literal display text.
     */
    const val DESCRIBE_PLACEHOLDER = "Describe a photo — “dog on the beach”"
    const val YEARS = "Years"
    const val PEOPLE = "People"
    const val SEE_ALL = "See all"
    const val NO_PEOPLE = "No people yet."
    const val NO_MATCHES = "No matching photos."
    const val CLEAR_SEARCH = "Clear search"
    const val RESULTS = "Results"

    /**
     * No-data state: search by description needs search sync to be turned on
     * in the desktop app.
     */
    const val NO_SEARCH_DATA =
        "Search by description needs search sync. Turn on Allow search sync " +
        "in the FendeDex desktop app, then try again."

    /** Fallback labels for a person. */
    const val UNNAMED_PERSON = "Unnamed person"
    const val PERSON_FALLBACK = "Person"
    const val NO_PERSON_PHOTOS = "No photos of this person right now."

    /** Shared error copy. */
    const val RATE_LIMITED = "Too many searches — try again in a moment."
    const val UNAVAILABLE = "Search isn't available right now."

    /** Truncation notice ("Showing the first {n} photos"). */
    fun showingFirst(n: Int) = "Showing the first $n photos"

    /**
     * User-facing error for a failed search: the rate-limit copy for a 429,
     * otherwise a calm fallback.
     */
    fun message(error: Throwable): String = when {
        // Only an ApiException with code 429 gets the rate-limit text. Any other throwable,
        // including an ApiException with code 500, falls through to UNAVAILABLE.
        error is ApiException && error.code == 429 -> RATE_LIMITED
        else -> UNAVAILABLE
    }
}
