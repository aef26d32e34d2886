package com.fendedex.backup.net

import com.fendedex.backup.auth.SessionStore
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Authorization: Bearer <token>` to requests for the server at [baseUrl]; requests for other
 * hosts, and requests made while no token is stored, go out unchanged.
 */
class BearerInterceptor(baseUrl: String, private val sessionStore: SessionStore) : Interceptor {
    private val server = baseUrl.toHttpUrl()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        val token = sessionStore.getToken()
        val sameServer = url.scheme == server.scheme && url.host == server.host && url.port == server.port
        if (!sameServer || token == null) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
    }
}
