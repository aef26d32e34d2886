/*
 * Tests LoginViewModel's input checks, with a real AuthApi and ApiClient aimed at a test host and
 * an in-memory session that signOut must empty.
 */
package com.fendedex.backup.ui

import com.fendedex.backup.auth.InMemorySessionStore
import com.fendedex.backup.net.ApiClient
import com.fendedex.backup.net.AuthApi
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The checks that run before any call; a call would need the main thread, which these never reach. */
class LoginViewModelTest {
    private val session = InMemorySessionStore()
    private val model = LoginViewModel(AuthApi(ApiClient("http://backend.test", OkHttpClient(), session)), session)

    @Test
    fun malformedOrOverlongAddressesAreRefusedBeforeAnyCall() {
        // The last address is 256 characters (250 x's plus the six of "@a.com"). It is otherwise
        // well formed, so only its length gets it refused.
        for (bad in listOf("me@example", "me example@x.com", "a@b@c.com", "x".repeat(250) + "@a.com")) {
            model.submitEmail(bad)
            assertEquals(bad, "That doesn't look like an email address.", model.state.value.error)
            assertEquals(LoginStep.EMAIL, model.state.value.step)
        }
    }

    @Test
    fun blankCodeIsRefusedAndSignOutResets() {
        session.setToken("t")
        model.submitCode("   ")
        assertEquals("Enter the code from your email.", model.state.value.error)
        model.signOut()
        assertNull(session.getToken())
        assertEquals(LoginState(), model.state.value)
    }
}
