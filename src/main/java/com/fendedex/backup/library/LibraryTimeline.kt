/*
 * Holds timeline data for serialization; because undated defaults to null, input without that
 * field still decodes.
 */
package com.fendedex.backup.library

import kotlinx.serialization.Serializable

/**
 * Library timeline: the total item count, per-month counts with a cover
 * hash, and an optional bucket for undated items.
 */
@Serializable
data class LibraryTimeline(
    val total: Int,
    val months: List<Month>,
    val undated: Undated? = null,
) {
    /**
     * Each nested type needs its own annotation for the outer class's serializer to encode it.
     */
    @Serializable
    data class Month(
        val month: String,
        val count: Int,
        val coverHash: String,
    )

    @Serializable
    data class Undated(
        val count: Int,
        val coverHash: String,
    )
}
