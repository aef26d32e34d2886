/*
 * UI tests of the login flow: e-mail validation and normalization, the code step's errors, the
 * sign-up link, going back to the e-mail step, messages for API error codes, keeping the token
 * across a restart, and returning to login on a 401.
 */
package com.fendedex.backup

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppHost() {
    @Test
    fun signsInWithTheEmailedCode() {
        phone.type("Email", "not-an-address")
        phone.tap("Continue")
        assertTrue(phone.shows("That doesn't look like an email address."))

        // Spaces and capitals are accepted; the code is later looked up under the trimmed
        // lower-case address.
        phone.type("Email", "  Me@Example.COM ")
        phone.tap("Continue")
        assertTrue(phone.shows("Use a different email"))
        // Tapping Sign in with an empty code field shows a prompt instead of calling the server.
        phone.tap("Sign in")
        assertTrue(phone.shows("Enter the code from your email."))
        phone.type("Code", "000000")
        phone.tap("Sign in")
        assertTrue(phone.shows("That code is wrong or has expired. Request a new one."))

        phone.type("Code", backend.lastCode("me@example.com")!!)
        phone.tap("Sign in")
        assertTrue(phone.waitFor { phone.shows("Add photos") })
    }

    @Test
    fun differentEmailAndSignUpSite() {
        phone.tap("New here?")
        // Robolectric's shadow reports the intent the URI handler launched, so no browser is
        // needed.
        val opened = shadowOf(phone.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://backuphub.example", opened.dataString)

        phone.type("Email", "me@example.com")
        phone.tap("Continue")
        phone.tap("Use a different email")
        assertTrue(phone.shows("Email"))
        assertFalse(phone.shows("Use a different email"))
    }

    @Test
    fun apiErrorsMapToMessages() {
        // Each status maps to its own message; the second tap reuses the e-mail already typed.
        backend.fail("/api/auth/request", 429)
        phone.type("Email", "me@example.com")
        phone.tap("Continue")
        assertTrue(phone.shows("Too many attempts. Wait a few minutes and try again."))
        backend.fail("/api/auth/request", 503)
        phone.tap("Continue")
        assertTrue(phone.shows("Couldn't reach BackupHub. Check your connection and try again."))
    }

    @Test
    fun storedTokenSkipsTheLoginScreen() {
        signIn()
        // The stored token survives the restart, so the login screen is skipped.
        phone.restart()
        assertTrue(phone.shows("Add photos"))
        assertFalse(phone.shows("Continue"))
    }

    @Test
    fun unauthorizedCallReturnsToLogin() {
        signIn()
        // Makes API calls answer 401, so the Search tab's first request signs the app out.
        backend.fail("/api/", 401)
        phone.tap("Search")
        assertTrue(phone.waitFor { phone.shows("Continue") })
        // Login still shows after the restart, so the 401 also cleared the stored token.
        phone.restart()
        assertTrue(phone.shows("Continue"))
    }
}
