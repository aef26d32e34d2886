package com.fendedex.backup

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.fendedex.backup.auth.EncryptedSessionStore
import com.fendedex.backup.media.ContentResolverFileBytes
import com.fendedex.backup.media.FileBytes
import com.fendedex.backup.net.ApiClient
import com.fendedex.backup.net.AuthApi
import com.fendedex.backup.net.UploadApi
import com.fendedex.backup.ui.LoginScreen
import com.fendedex.backup.ui.LoginStep
import com.fendedex.backup.ui.LoginViewModel
import com.fendedex.backup.ui.UploadScreen
import com.fendedex.backup.ui.UploadViewModel
import com.fendedex.backup.ui.theme.FendeDexTheme
import okhttp3.OkHttpClient

/**
 * Dependencies are built inside setContent with remember, so they live only as long as this
 * composition, and a new one builds fresh instances.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FendeDexTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    val sessionStore = remember { EncryptedSessionStore(applicationContext) }
                    // One OkHttpClient serves both ApiClient and UploadApi, so the two share one
                    // connection pool.
                    val envelopeHttpClient = remember { OkHttpClient() }
                    val apiClient = remember {
                        ApiClient("https://api.example", envelopeHttpClient, sessionStore)
                    }
                    val authApi = remember { AuthApi(apiClient) }
                    val loginViewModel = remember { LoginViewModel(authApi, sessionStore) }
                    val uploadViewModel = remember {
                        val uploadApi = UploadApi(apiClient, envelopeHttpClient)
                        // FileBytes reads through this activity's ContentResolver, which the
                        // upload view model keeps for as long as it lives.
                        val fileBytes: FileBytes = ContentResolverFileBytes(contentResolver)
                        UploadViewModel(uploadApi = uploadApi, fileBytes = fileBytes)
                    }

                    val loginState by loginViewModel.state.collectAsState()
                    // The store is read on every recomposition, so a token saved earlier opens the
                    // upload screen even while the login state is not SIGNED_IN.
                    if (loginState.step == LoginStep.SIGNED_IN || sessionStore.getToken() != null) {
                        // A stored bearer token skips the login screen.
                        UploadScreen(
                            viewModel = uploadViewModel,
                            authApi = authApi,
                            onSignOut = { loginViewModel.signOut() },
                        )
                    } else {
                        // The login screen shows only when the state is not SIGNED_IN and no token
                        // is stored.
                        LoginScreen(viewModel = loginViewModel)
                    }
                }
            }
        }
    }
}
