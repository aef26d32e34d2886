/*
 * Groups one user's API, timeline, images and search objects under the token they were built for,
 * and the companion factory wires them together. All network layers share one in-memory token
 * store, so the JSON client and the image client send the same token. The timeline and search both
 * receive the unauthorized callback, so a 401 from either can end the session.
 */
package com.fendedex.backup

import android.content.Context
import com.fendedex.backup.auth.InMemorySessionStore
import com.fendedex.backup.auth.SessionStore
import com.fendedex.backup.library.LibraryApi
import com.fendedex.backup.library.LibraryImages
import com.fendedex.backup.library.TimelineStore
import com.fendedex.backup.net.ApiClient
import com.fendedex.backup.net.BearerInterceptor
import com.fendedex.backup.search.SearchModel
import okhttp3.OkHttpClient

/**
 * The object graph of one signed-in user. Everything in here is scoped to one token.
 */
data class SignedInSession(
    val token: String,
    val api: LibraryApi,
    val store: TimelineStore,
    val images: LibraryImages?,
    val search: SearchModel,
) {
    /**
     * Purges the locally held images of this session, if there are any.
     */
    suspend fun purge() {
        // When images is null this does nothing.
        images?.purge()
    }

    companion object {
        /**
         * Builds every layer of one user's graph around the given token. The images use the
         * application context and an HTTP client that adds the bearer token.
         */
        fun create(
            context: Context,
            baseUrl: String,
            http: OkHttpClient,
            token: String,
            onUnauthorized: () -> Unit,
        ): SignedInSession {
            // A new store is made for each session and seeded with this token before any client
            // can read it.
            val sessionStore: SessionStore = InMemorySessionStore().apply { setToken(token) }
            val apiClient = ApiClient(baseUrl, http, sessionStore)
            val library = LibraryApi(apiClient, baseUrl)
            // newBuilder keeps the base client's connection pool and settings but adds the bearer
            // interceptor only for image requests, leaving the caller's client unchanged.
            val mediaClient = http.newBuilder()
                .addInterceptor(BearerInterceptor(baseUrl, sessionStore))
                .build()
            val timeline = TimelineStore(library, onUnauthorized = onUnauthorized)
            val mediaImages = LibraryImages(context.applicationContext, mediaClient, library)
            val searchModel = SearchModel(library, timeline, onUnauthorized)
            return SignedInSession(
                token = token,
                api = library,
                store = timeline,
                images = mediaImages,
                search = searchModel,
            )
        }
    }
}
