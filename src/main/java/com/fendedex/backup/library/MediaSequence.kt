/*
 * Declares the media source contract: a count, nullable per-index lookup, flows of updates and
 * revisions, and suspending fetch-around and trash operations addressed by index.
 */
package com.fendedex.backup.library

import kotlinx.coroutines.flow.Flow

/**
 * The media source the timeline renders and acts on.
 */
interface MediaSequence {
    val count: Int
    /**
     * The return type is nullable, so callers must handle an index that yields no item.
     */
    fun item(at: Int): MediaItem?
    val updates: Flow<Int>
    val revision: Int
    val revisions: Flow<Int>
    fun translate(index: Int, fromRevision: Int): Int
    /** Start (or extend) the background fetch around [around]. */
    suspend fun ensureLoaded(around: Int)
    /** Whether the fetch covering [index] failed. */
    fun didFailToLoad(index: Int): Boolean
    /** Trash the media at [at]. */
    suspend fun trash(at: Int)
}
