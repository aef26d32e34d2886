/*
 * Stores which sequence the viewer shows and the position in it as one value, converts it to a
 * two-int array and back, and maps a sequence object back to its source. Sources are matched by
 * reference, so an equal but newly built sequence is not recognised.
 */
package com.fendedex.backup.ui

import com.fendedex.backup.library.FixedSequence
import com.fendedex.backup.library.MediaSequence
import com.fendedex.backup.library.TimelineStore
import com.fendedex.backup.search.SearchModel

/**
 * What the viewer shows, as one value: the source [source] and the position [index] in it.
 * A source is told by reference identity with the `sequence` that `SearchModel` holds.
 */
data class ViewerTarget(val source: ViewerSource, val index: Int) {
    /** This source's sequence from [store]/[search], or null when there is none. */
    fun resolve(store: TimelineStore, search: SearchModel.State): MediaSequence? = when (source) {
        // The store itself is used as the library sequence.
        ViewerSource.LIBRARY -> store
        // This is null unless results currently holds Items. The index is not checked against the
        // sequence.
        ViewerSource.SEARCH_RESULTS -> (search.results as? SearchModel.Results.Items)?.sequence
        ViewerSource.PERSON -> (search.personPhotos as? SearchModel.PersonPhotos.Items)?.sequence
    }

    companion object {
        /** The sentinel for no saved value (filled with -1). */
        val NONE: IntArray = intArrayOf(-1, -1)

        /** [NONE] when [target] is null (nothing is open). */
        fun save(target: ViewerTarget?): IntArray =
            if (target == null) NONE else intArrayOf(target.source.ordinal, target.index)

        /** Null when [saved] is [NONE] or invalid: wrong length, negative, or an unknown ordinal. */
        fun restore(saved: IntArray): ViewerTarget? {
            // The size check comes first so the indexing below cannot go out of bounds. For
            // example, [1, 5] passes, while NONE fails here.
            if (saved.size != 2 || saved[0] < 0 || saved[1] < 0) return null
            // An ordinal past the last entry gives null instead of throwing.
            val source = ViewerSource.entries.getOrNull(saved[0]) ?: return null
            return ViewerTarget(source, saved[1])
        }

        /** The source that holds the very object [sequence] (null when none does). */
        fun sourceOf(sequence: FixedSequence, search: SearchModel.State): ViewerSource? {
            // Search results are checked first, so if both fields held the same object,
            // SEARCH_RESULTS wins.
            if ((search.results as? SearchModel.Results.Items)?.sequence === sequence) {
                return ViewerSource.SEARCH_RESULTS
            }
            if ((search.personPhotos as? SearchModel.PersonPhotos.Items)?.sequence === sequence) {
                return ViewerSource.PERSON
            }
            // LIBRARY is never returned here.
            return null
        }
    }
}
