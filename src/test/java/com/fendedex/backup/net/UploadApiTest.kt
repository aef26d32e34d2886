/*
 * Tests UploadApi.requestUpload over an OkHttp client whose interceptor answers every call with a
 * fixed status and body and records each request in sent. One test maps server answers to tickets
 * or to ApiException codes. The other reads the recorded request's header, path and JSON body.
 */
package com.fendedex.backup.net

import com.fendedex.backup.auth.InMemorySessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UploadApiTest {
    private val sent = ArrayList<Request>()

    /** An UploadApi whose server answers every call with [status] and [body]. */
    private fun api(status: Int, body: String): UploadApi {
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            sent += chain.request()
            // The interceptor never calls chain.proceed, so no request leaves the process.
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("")
                .body(body.toResponseBody()).build()
        }.build()
        val session = InMemorySessionStore().apply { setToken("secret") }
        return UploadApi(ApiClient("http://backend.test", http, session, Dispatchers.Unconfined), http, Dispatchers.Unconfined)
    }

    private fun request(api: UploadApi) = runBlocking { api.requestUpload("abc", "a.png", 3, "image/png", null) }

    private fun failure(status: Int, body: String) =
        assertThrows(ApiException::class.java) { request(api(status, body)) }.code

    @Test
    fun ticketRules() {
        assertEquals(UploadTicket.Duplicate, request(api(200, """{"status":"duplicate"}""")))
        val ready = request(api(200, """{"status":"ok","upload_url":"http://s/u","ssec":{"algorithm":"AES256","key":"k","keyMd5":"m"}}"""))
        assertEquals(UploadTicket.Ready("http://s/u", Ssec("AES256", "k", "m")), ready)
        // A 200 counts only when status is duplicate, or ok with an upload_url. "ok" without a
        // URL, or an unknown status, fails with the response's own code 200. Under 201, even a
        // duplicate body fails.
        assertEquals(200, failure(200, """{"status":"ok"}"""))
        assertEquals(200, failure(200, """{"status":"queued","upload_url":"http://s/u"}"""))
        assertEquals(500, failure(500, "boom"))
        assertEquals(201, failure(201, """{"status":"duplicate"}"""))
    }

    @Test
    fun requestIsASignedInCallWithTheWireFields() {
        request(api(200, """{"status":"duplicate"}"""))
        val call = sent.single()
        assertEquals("Bearer secret", call.header("Authorization"))
        assertEquals("/api/native/upload/request", call.url.encodedPath)
        val body = Json.parseToJsonElement(Buffer().also { call.body!!.writeTo(it) }.readUtf8()).jsonObject
        assertEquals(setOf("sha3", "filename", "folder", "creation_date", "size", "mime", "client_ssec"), body.keys)
        // The folder is sent as an empty string rather than left out. toString keeps the JSON
        // quotes.
        assertEquals("\"\"", body["folder"].toString())
    }
}
