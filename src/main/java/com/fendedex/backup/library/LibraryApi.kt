/*
 * Wraps the shared ApiClient so each library operation becomes one HTTP call, or one call per
 * batch for hash lookups. Every response passes through orThrow before its body is decoded with
 * libraryJson into a private response class or a shared model. The public methods then reshape
 * that data: they keep the caller's order, drop hidden people or reduce search hits to hashes.
 * POST calls are signed-in calls, sent with the bearer token.
 */
package com.fendedex.backup.library

import com.fendedex.backup.net.ApiClient
import com.fendedex.backup.net.ApiException
import com.fendedex.backup.net.ApiResponse
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import java.net.URLEncoder

/**
 * The library's media endpoints over the shared [ApiClient]: paged grid, day
 * timeline, hash-batch lookup, search, people, trash and logout.
 */
class LibraryApi(
    private val api: ApiClient,
    /** Server origin; blob URLs are built on top of it. */
    val baseUrl: String,
) : TimelineApi, SearchApi {
    override suspend fun timeline(): LibraryTimeline =
        libraryJson.decodeFromString(orThrow(api.get("/api/media/timeline")).body)

    override suspend fun listMedia(month: String?, offset: Int, limit: Int): MediaPage {
        // Results are always date_taken descending. The month parameter is added only when month
        // is non-null, so null lists every month.
        val query = buildString {
            append("sort=date_taken&direction=desc&limit=").append(limit)
            append("&offset=").append(offset)
            month?.let { append("&month=").append(it) }
        }
        return libraryJson.decodeFromString(
            orThrow(api.get("/api/media?$query")).body,
        )
    }

    override suspend fun mediaByHashes(hashes: List<String>): List<MediaItem> {
        val found = HashMap<String, MediaItem>(hashes.size)
        // Batching caps the request size: 2500 hashes become three POSTs of 1000, 1000 and 500.
        hashes.chunked(BY_HASHES_BATCH).forEach { batch ->
            val body = libraryJson.encodeToString(
                buildJsonObject {
                    put("hashes", libraryJson.encodeToJsonElement(batch))
                },
            )
            val rows: Rows = libraryJson.decodeFromString(
                orThrow(api.postJson("/api/media/by-hashes", body, authed = true)).body,
            )
            // Rows are keyed by their own hash, so a hash the server returns twice keeps only its
            // last row.
            rows.rows.forEach { found[it.hash] = it }
        }
        // The output follows the caller's order, not the server's. Hashes with no row are dropped,
        // and a hash repeated in the input yields its item twice.
        return hashes.mapNotNull { found[it] }
    }

    override suspend fun people(all: Boolean): List<Person> {
        val path = if (all) "/api/people?limit=all" else "/api/people"
        val response: PeopleResponse = libraryJson.decodeFromString(orThrow(api.get(path)).body)
        // Hidden people are removed on the client, whichever path was requested.
        return response.people.filter { !it.hidden }
    }

    override suspend fun personMedia(personId: String): PersonMedia {
        // Encoding keeps characters such as a slash inside the single path segment.
        val encoded = URLEncoder.encode(personId, "UTF-8")
        val response: PersonMediaResponse = libraryJson.decodeFromString(
            orThrow(api.get("/api/people/$encoded/media")).body,
        )
        return PersonMedia(response.hashes, response.capped)
    }

    override suspend fun search(query: String): SearchOutcome {
        // URLEncoder encodes spaces as plus signs in form style. Swapping them gives "red car" →
        // "red%20car", while a literal plus is already %2B and is unaffected.
        val encoded = URLEncoder.encode(query.trim(), "UTF-8").replace("+", "%20")
        val response: SearchResponse = libraryJson.decodeFromString(
            orThrow(api.get("/api/search?q=$encoded")).body,
        )
        // When the server reports no vectors, any results it sent are ignored.
        return if (response.hasVectors) {
            SearchOutcome.Results(response.results.map { it.hash })
        } else {
            SearchOutcome.NoSearchData
        }
    }

    override suspend fun moveToTrash(hashes: List<String>) {
        val body = libraryJson.encodeToString(
            buildJsonObject {
                put("hashes", libraryJson.encodeToJsonElement(hashes))
            },
        )
        // Only the status is checked here; the response body is discarded.
        orThrow(api.postJson("/api/media/mark-delete", body, authed = true))
    }

    /** Blob URL for a media hash in the given variant. */
    fun blobUrl(hash: String, variant: BlobVariant): String =
        "$baseUrl/api/blobs/$hash/${variant.raw}"

    /** The signed-in account's e-mail (GET /api/me); null when the server sends none. */
    suspend fun accountEmail(): String? =
        libraryJson.decodeFromString<AccountEmail>(orThrow(api.get("/api/me")).body).email

    suspend fun logout() {
        orThrow(api.postJson("/api/auth/logout", "{}", authed = true))
    }

    @Serializable
    private data class AccountEmail(val email: String? = null)

    @Serializable
    private data class PeopleResponse(val people: List<Person>)

    @Serializable
    private data class PersonMediaResponse(val hashes: List<String>, val capped: Boolean = false)

    @Serializable
    private data class SearchResponse(val results: List<Hit>, val hasVectors: Boolean) {
        @Serializable
        data class Hit(val hash: String)
    }

    @Serializable
    private data class Rows(val rows: List<MediaItem>)

    /**
     * Any non-2xx status throws ApiException carrying the code and body, so no decoder above ever
     * parses an error body.
     */
    private fun orThrow(response: ApiResponse): ApiResponse =
        if (response.code in 200..299) response else throw ApiException(response.code, response.body)

    private companion object {
        /** Hashes sent per /api/media/by-hashes request. */
        const val BY_HASHES_BATCH = 1000
    }
}
