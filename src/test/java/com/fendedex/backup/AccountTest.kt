package com.fendedex.backup

import com.fendedex.backup.library.LibraryImages
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppHost() {
    @Test
    fun sheetShowsEmailRetriesAndSignsOut() {
        signIn()
        expect("Photo, Nov 21, 2026, 10:15 AM")
        val cache = File(RuntimeEnvironment.getApplication().cacheDir, LibraryImages.CACHE_DIR)
        assertTrue(phone.waitFor { cache.walk().any { it.isFile && !it.name.startsWith("journal") } })

        backend.fail("/api/me", 500)
        phone.tap("Account")
        expect("Couldn't load your account.")
        backend.fail("/api/me", null)
        phone.tap("Retry")
        expect("me@example.com")

        val revoked = backend.tokens().single()
        phone.tap("Sign out")
        expect("Continue")
        assertTrue(phone.waitFor { backend.tokens().isEmpty() })
        val call = Request.Builder().url("${backend.url}/api/me").header("Authorization", "Bearer $revoked").build()
        assertEquals(401, OkHttpClient().newCall(call).execute().use { it.code })
        assertFalse(cache.walk().any { it.isFile && !it.name.startsWith("journal") })

        phone.restart()
        assertTrue(phone.shows("Continue"))
    }
}
