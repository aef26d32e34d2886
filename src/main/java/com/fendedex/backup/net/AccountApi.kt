/*
 * Reads the signed-in account's email from GET /api/me and deletes the account with DELETE
 * /api/me, both sent with the session bearer token through ApiClient's authed defaults. Unexpected
 * statuses and undecodable bodies become ApiException.
 */
package com.fendedex.backup.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** /api/me + delete. Bearer inherited from [ApiClient]. */
internal class AccountApi(private val api: ApiClient) {

    suspend fun me(): String? {
        val r = api.get("/api/me")
        if (r.code != 200) throw ApiException(r.code, r.body)
        return try {
            json.decodeFromString(MeResponseBody.serializer(), r.body).email
        } catch (e: SerializationException) {
            throw ApiException(r.code, r.body)
        }
    }

    suspend fun deleteAccount() {
        val r = api.delete("/api/me")
        // Both 204 and 200 count as success; any other status throws.
        if (r.code != 204 && r.code != 200) throw ApiException(r.code, r.body)
    }
}

private val json = Json { ignoreUnknownKeys = true }
