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
 * ビュワーが表示している対象（出自 [source] と位置 [index]）を 1 つの値にまとめる。
 * 出自は `SearchModel` が持つ `sequence` との参照同一性で判別する。
 */
data class ViewerTarget(val source: ViewerSource, val index: Int) {
    /** この出自の対象を [store]/[search] から解決する（該当するシーケンスが無ければ null）。 */
    fun resolve(store: TimelineStore, search: SearchModel.State): MediaSequence? = when (source) {
        // The store itself is used as the library sequence.
        ViewerSource.LIBRARY -> store
        // This is null unless results currently holds Items. The index is not checked against the
        // sequence.
        ViewerSource.SEARCH_RESULTS -> (search.results as? SearchModel.Results.Items)?.sequence
        ViewerSource.PERSON -> (search.personPhotos as? SearchModel.PersonPhotos.Items)?.sequence
    }

    companion object {
        /** 保存値が無いことを表すセンチネル（-1 埋め）。 */
        val NONE: IntArray = intArrayOf(-1, -1)

        /** [target] が null（= いま開いていない）なら [NONE]。 */
        fun save(target: ViewerTarget?): IntArray =
            if (target == null) NONE else intArrayOf(target.source.ordinal, target.index)

        /** [saved] が [NONE] か不正（長さ違い・負の値・列挙外の ordinal）なら null。 */
        fun restore(saved: IntArray): ViewerTarget? {
            // The size check comes first so the indexing below cannot go out of bounds. For
            // example, [1, 5] passes, while NONE fails here.
            if (saved.size != 2 || saved[0] < 0 || saved[1] < 0) return null
            // An ordinal past the last entry gives null instead of throwing.
            val source = ViewerSource.entries.getOrNull(saved[0]) ?: return null
            return ViewerTarget(source, saved[1])
        }

        /** [sequence] と同一のオブジェクトを持つ出自を返す（どれとも一致しなければ null）。 */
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
