/*
 * Runs the email code sign-in calls: requestCode posts the email, verify posts email and code and
 * returns the token from the reply, and handoffCode posts an empty JSON object with the bearer
 * token and returns the minted code. Any non-200 status, or a body that fails to decode, throws
 * ApiException with the raw status and body.
 */
package com.fendedex.backup.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** /api/auth/{request,verify} + /api/auth/handoff. `/api/me` lives in [AccountApi]. */
class AuthApi(private val api: ApiClient) {

    suspend fun requestCode(email: String) {
        val body = json.encodeToString(AuthRequestBody.serializer(), AuthRequestBody(email))
        val r = api.postJson("/api/auth/request", body)
        if (r.code != 200) throw ApiException(r.code, r.body)
    }

    suspend fun verify(email: String, code: String): String {
        val body = json.encodeToString(AuthVerifyBody.serializer(), AuthVerifyBody(email, code))
        val r = api.postJson("/api/auth/verify", body)
        if (r.code != 200) throw ApiException(r.code, r.body)
        return try {
            json.decodeFromString(AuthVerifyResponse.serializer(), r.body).token
        } catch (e: SerializationException) {
            // A 200 with an undecodable body still throws, keeping code 200, so callers must not
            // treat code 200 as success.
            throw ApiException(r.code, r.body)
        }
    }

    /** Mints a handoff code for the signed-in session. */
    suspend fun handoffCode(): String {
        val r = api.postJson("/api/auth/handoff", "{}", authed = true)
        if (r.code != 200) throw ApiException(r.code, r.body)
        return try {
            json.decodeFromString(HandoffResponse.serializer(), r.body).code
        } catch (e: SerializationException) {
            throw ApiException(r.code, r.body)
        }
    }
}

/**
 * Unknown keys are skipped, so extra fields in replies don't break decoding.
 */
private val json = Json { ignoreUnknownKeys = true }
