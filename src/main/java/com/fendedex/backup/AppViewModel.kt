/*
 * Builds the app's object graph once per view-model owner. One OkHttpClient and the encrypted
 * session store back an ApiClient that the login and upload view-models use. A SessionController
 * receives the stored token plus callbacks to open, revoke, purge and sign out a signed-in
 * session, and the controller decides when each callback runs.
 */
package com.fendedex.backup

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendedex.backup.auth.EncryptedSessionStore
import com.fendedex.backup.media.ContentResolverFileBytes
import com.fendedex.backup.net.ApiClient
import com.fendedex.backup.net.AuthApi
import com.fendedex.backup.net.UploadApi
import com.fendedex.backup.ui.LoginViewModel
import com.fendedex.backup.ui.UploadViewModel
import okhttp3.OkHttpClient

/**
 * The app's server setting: [BuildConfig.SERVER_BASE_URL], unless the system property
 * `fendedex.server` points a run at another server (such as a stand-in on this machine).
 */
fun serverBaseUrl(): String = System.getProperty("fendedex.server") ?: BuildConfig.SERVER_BASE_URL

/**
 * Holds the session store, the login and upload view-models and the
 * [SessionController] that switches between signed-out and signed-in state.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    val sessionStore = EncryptedSessionStore(app)
    /**
     * One client is passed to the ApiClient, the upload API and every signed-in session, so they
     * all share its connection pool.
     */
    private val http = OkHttpClient()
    private val api = ApiClient(serverBaseUrl(), http, sessionStore)

    val login = LoginViewModel(AuthApi(api), sessionStore)

    val upload = UploadViewModel(UploadApi(api, http), ContentResolverFileBytes(app.contentResolver))

    val controller: SessionController = SessionController(
        scope = viewModelScope,
        initialToken = sessionStore.getToken(),
        // Builds a signed-in session from a token; an unauthorized response
        // inside the session is reported back to the controller.
        build = { token ->
            SignedInSession.create(app, serverBaseUrl(), http, token) {
                controller.unauthorized()
            }
        },
        revoke = { session -> session.api.logout() },
        purge = { session -> session.purge() },
        clearLocal = { login.signOut() },
    )
}
