/*
 * Unit tests of SessionController with every side effect replaced by a lambda that records its
 * name and token in calls. Unconfined dispatchers run each launched step inside the call that
 * starts it, so every assertion can read the result and the recorded order immediately afterwards.
 */
package com.fendedex.backup

import com.fendedex.backup.auth.InMemorySessionStore
import com.fendedex.backup.library.LibraryApi
import com.fendedex.backup.library.TimelineStore
import com.fendedex.backup.net.ApiClient
import com.fendedex.backup.search.SearchModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class SessionControllerTest {
    /**
     * Order-sensitive log of hook calls, compared as a whole list.
     */
    private val calls = ArrayList<String>()

    /**
     * Builds a real SignedInSession for the given token, with a fixed base URL and null as its
     * fourth argument.
     */
    private fun session(token: String): SignedInSession {
        val api = LibraryApi(ApiClient("http://backend.test", OkHttpClient(), InMemorySessionStore()), "http://backend.test")
        val store = TimelineStore(api, onUnauthorized = {}, main = Dispatchers.Unconfined)
        val search = SearchModel(api, store, {}, Dispatchers.Unconfined, CoroutineScope(Dispatchers.Unconfined))
        return SignedInSession(token, api, store, null, search)
    }

    /**
     * revokeFails makes revoke throw after recording itself, to check that the steps after it
     * still run.
     */
    private fun controller(initialToken: String?, revokeFails: Boolean = false) = SessionController(
        build = { calls += "build $it"; session(it) },
        revoke = { calls += "revoke ${it.token}"; if (revokeFails) error("offline") },
        purge = { calls += "purge ${it.token}" },
        clearLocal = { calls += "clear" },
        scope = CoroutineScope(Dispatchers.Unconfined),
        main = Dispatchers.Unconfined,
        initialToken = initialToken,
    )

    @Test
    fun tokenChangesSwapTheSessionOnlyWhenTheTokenDiffers() {
        // Constructing with a token already builds a session, so calls starts with that first
        // build.
        val controller = controller("a")
        val first = controller.current.value
        // The same token keeps the same session instance and records no new build.
        controller.tokenChanged("a")
        assertSame(first, controller.current.value)
        controller.tokenChanged("b")
        assertNotSame(first, controller.current.value)
        assertEquals("b", controller.current.value?.token)
        // A null token drops the session without building anything, so only two builds appear.
        controller.tokenChanged(null)
        assertNull(controller.current.value)
        assertEquals(listOf("build a", "build b"), calls)
    }

    @Test
    fun signOutClearsAtOnceThenRevokesAndPurgesEvenWhenRevokeFails() {
        val controller = controller("a", revokeFails = true)
        // Forgets the build made during construction, so only sign-out's calls remain.
        calls.clear()
        controller.signOut()
        assertNull(controller.current.value)
        // Local state is cleared first, and purge still runs although revoke threw.
        assertEquals(listOf("clear", "revoke a", "purge a"), calls)
    }

    @Test
    fun unauthorizedPurgesWithoutRevoking() {
        val controller = controller("a")
        calls.clear()
        controller.unauthorized()
        assertNull(controller.current.value)
        // An unauthorized answer clears and purges but never calls revoke.
        assertEquals(listOf("clear", "purge a"), calls)
    }
}
