/*
 * Declares suspend server calls for search, fetching media by hash, listing people and one
 * person's media, and moving media to the trash; both query-taking calls may throw
 * UnsupportedEncodingException.
 */
package com.fendedex.backup.library

import java.io.UnsupportedEncodingException

/** Server calls used by search and people browsing. */
interface SearchApi {
    @Throws(UnsupportedEncodingException::class)
    suspend fun search(query: String): SearchOutcome
    suspend fun mediaByHashes(hashes: List<String>): List<MediaItem>
    suspend fun people(all: Boolean): List<Person>
    @Throws(UnsupportedEncodingException::class)
    suspend fun personMedia(personId: String): PersonMedia
    suspend fun moveToTrash(hashes: List<String>)
}
