/*
 * Suspend server calls for the timeline: fetching it, paging one month's media by offset and
 * limit, and trashing media by hash.
 */
package com.fendedex.backup.library

/** Server calls used by the library timeline. */
interface TimelineApi {
    suspend fun timeline(): LibraryTimeline
    suspend fun listMedia(month: String?, offset: Int, limit: Int): MediaPage
    /** Moves the given media to the trash. */
    suspend fun moveToTrash(hashes: List<String>)
}
