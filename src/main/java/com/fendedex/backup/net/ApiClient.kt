/*
 * Sends JSON POST, GET and DELETE requests to baseUrl on the I/O dispatcher and returns the status
 * with the whole body as text. Each public method builds an OkHttp request and passes it to
 * execute, which adds the bearer header from SessionStore when authed, runs the call blocking and
 * closes the response. Posts default to unauthenticated, GET and DELETE to authenticated. Non-2xx
 * statuses are returned, not thrown.
 */
package com.fendedex.backup.net

import com.fendedex.backup.auth.SessionStore
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin OkHttp client for the backend API.
 *
 * Network failures (offline/DNS/timeout) throw [ApiException] with code [CODE_NETWORK_FAILURE]
 * so callers can surface one recoverable shape.
 */
class ApiClient(
    private val baseUrl: String,
    private val http: OkHttpClient,
    val session: SessionStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    suspend fun postJson(path: String, jsonBody: String, authed: Boolean = false): ApiResponse {
        val req = Request.Builder()
            .url(baseUrl + path)
            .post(jsonBody.toRequestBody(JSON))
        return execute(req, authed)
    }

    suspend fun get(path: String, authed: Boolean = true): ApiResponse =
        execute(Request.Builder().url(baseUrl + path).get(), authed)

    suspend fun delete(path: String, authed: Boolean = true): ApiResponse =
        execute(Request.Builder().url(baseUrl + path).delete(), authed)

    private suspend fun execute(builder: Request.Builder, authed: Boolean): ApiResponse =
        withContext(ioDispatcher) {
            if (authed) {
                // A missing token fails before any request is sent, as a 401, so callers handle it
                // like a server rejection.
                val token = session.getToken()
                    ?: throw ApiException(401, "no session token")
                builder.header("Authorization", "Bearer $token")
            }
            val call = http.newCall(builder.build())
            try {
                // use closes the response even if reading the body throws; a null body becomes an
                // empty string.
                call.execute().use { resp ->
                    ApiResponse(resp.code, resp.body?.string().orEmpty())
                }
            } catch (e: IOException) {
                // Only IOException is mapped; a null message yields an empty body, so the
                // exception reads "HTTP 0: ".
                throw ApiException(CODE_NETWORK_FAILURE, e.message.orEmpty())
            }
        }

    companion object {
        const val CODE_NETWORK_FAILURE = 0
    }
}

private val JSON = "application/json".toMediaType()
