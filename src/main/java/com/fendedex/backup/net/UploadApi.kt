package com.fendedex.backup.net

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Client for the three-step upload: request a ticket, PUT the bytes to storage, then confirm. Only
 * the request and confirm calls go through the backend client.
 */
class UploadApi(
    private val api: ApiClient,
    // OkHttp client used for the raw R2 PUT.
    internal val http: OkHttpClient,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /**
     * Ask the backend to set up a presigned upload. Returns either a URL
     * to PUT the body to, or [UploadTicket.Duplicate] when the server reports
     * that it already has this content.
     *
     * On a non-200 status this throws [ApiException] carrying the raw response body.
     */
    suspend fun requestUpload(
        sha3: String,
        filename: String,
        sizeBytes: Long,
        mime: String,
        creationDate: String?,
    ): UploadTicket {
        // folder is always sent empty; the body otherwise carries the same fields that
        // confirmUpload sends.
        val payload = json.encodeToString(
            RequestBodyJson(
                sha3 = sha3,
                filename = filename,
                folder = "",
                creationDate = creationDate,
                size = sizeBytes,
                mime = mime,
            ),
        )
        val resp = api.postJson(
            path = "/api/native/upload/request",
            jsonBody = payload,
            authed = true,
        )
        // Any status other than 200, including other 2xx codes, counts as failure.
        if (resp.code != 200) {
            throw ApiException(resp.code, resp.body)
        }
        val parsed = json.decodeFromString<RequestResponseJson>(resp.body)
        // A 200 response can still fail: an "ok" without upload_url, or any status other than
        // "duplicate" or "ok", throws ApiException with code 200.
        return when (parsed.status) {
            "duplicate" -> UploadTicket.Duplicate
            "ok" -> {
                val url = parsed.uploadUrl
                    ?: throw ApiException(200, "ok response without upload_url")
                // ssec may be null, in which case putBytes sends no encryption headers.
                UploadTicket.Ready(uploadUrl = url, ssec = parsed.ssec)
            }
            else -> throw ApiException(200, "unknown status ${parsed.status}")
        }
    }

    /**
     * PUT the body bytes directly to the presigned R2 URL. No authentication
     * headers — the URL itself signs the request.
     *
     * If [ssec] is non-null, the three SSE-C headers are attached.
     */
    suspend fun putBytes(
        uploadUrl: String,
        body: RequestBody,
        mime: String,
        ssec: Ssec?,
    ) {
        // The OkHttp call blocks, so it runs on the IO dispatcher instead of the caller's context.
        withContext(ioDispatcher) {
            val request = Request.Builder()
                .url(uploadUrl)
                .put(body)
                .header("Content-Type", mime)
                .apply {
                    ssec?.let {
                        header("x-amz-server-side-encryption-customer-algorithm", it.algorithm)
                        header("x-amz-server-side-encryption-customer-key", it.key)
                        header("x-amz-server-side-encryption-customer-key-md5", it.keyMd5)
                    }
                }
                .build()
            // use closes the response on both paths so the connection is released. Any 2xx counts
            // as success, unlike the backend calls.
            http.newCall(request).execute().use { r ->
                if (!r.isSuccessful) {
                    throw ApiException(r.code, "R2 PUT rejected")
                }
            }
        }
    }

    /**
     * Tell the backend the upload has completed.
     */
    suspend fun confirmUpload(
        sha3: String,
        filename: String,
        sizeBytes: Long,
        mime: String,
        creationDate: String?,
    ) {
        val payload = json.encodeToString(
            ConfirmBodyJson(
                sha3 = sha3,
                filename = filename,
                folder = "",
                creationDate = creationDate,
                size = sizeBytes,
                mime = mime,
            ),
        )
        // Confirm should follow a successful putBytes; a Duplicate ticket means there was nothing
        // to PUT.
        val resp = api.postJson(
            path = "/api/native/upload/confirm",
            jsonBody = payload,
            authed = true,
        )
        if (resp.code != 200) {
            throw ApiException(resp.code, resp.body)
        }
    }
}

/**
 * Unknown response fields are ignored, so extra server fields do not break decoding; defaults such
 * as client_ssec and uploaded_original are sent, as the wire format names them.
 */
private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
