/*
 * Drives the account sheet end to end: a failing account call shows an error that Retry clears,
 * then sign-out returns to login, revokes the token on the server and empties the image caches.
 */
package com.fendedex.backup

import androidx.lifecycle.ViewModelProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppHost() {
    @Test
    fun sheetShowsEmailRetriesAndSignsOut() {
        signIn()
        expect("Photo, Nov 21, 2026, 10:15 AM")
        // Reaches the session's image loader through the activity's AppViewModel, so cache sizes
        // can be checked before and after sign-out.
        val images = ViewModelProvider(phone.activity)[AppViewModel::class.java].controller.current.value!!.images!!
        assertTrue(phone.waitFor { images.loader.memoryCache!!.size > 0 })

        backend.fail("/api/me", 500)
        phone.tap("Account")
        expect("Couldn't load your account.")
        // Passing null lifts the injected failure, so the retry succeeds.
        backend.fail("/api/me", null)
        phone.tap("Retry")
        expect("me@example.com")

        // single() also asserts that exactly one token was issued.
        val revoked = backend.tokens().single()
        phone.tap("Sign out")
        expect("Continue")
        assertTrue(phone.waitFor { backend.tokens().isEmpty() })
        val call = Request.Builder().url("${backend.url}/api/me").header("Authorization", "Bearer $revoked").build()
        // A 401 for the old token shows the server revoked it rather than the app only forgetting
        // it.
        assertEquals(401, OkHttpClient().newCall(call).execute().use { it.code })
        assertTrue(phone.waitFor { images.loader.memoryCache!!.size == 0L && images.loader.diskCache!!.size == 0L })

        // Login still shows after a restart, so no token survived sign-out.
        phone.restart()
        assertTrue(phone.shows("Continue"))
    }
}
