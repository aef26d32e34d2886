/*
 * Builds the Compose tree: appRoot applies the theme, appSurface paints the background, and
 * appContent shows either the signed-in root or the login screen, depending on the session the
 * controller currently holds. The login state is watched only to offer the stored token to the
 * controller again after each step change.
 */
package com.fendedex.backup

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendedex.backup.ui.LoginScreen
import com.fendedex.backup.ui.SignedInRoot
import com.fendedex.backup.ui.theme.FendeDexTheme

/**
 * Top-level content. Shows the signed-in UI while the [SessionController]
 * holds a session, otherwise the login screen.
 */
val appContent: @Composable () -> Unit = @Composable {
    // viewModel() returns the same AppViewModel for this owner across recompositions.
    val model: AppViewModel = viewModel()
    val controller = model.controller

    // Re-check the stored token whenever the login step changes, so a fresh
    // sign-in activates the session.
    val loginState by model.login.state.collectAsState()
    // The token is read when the effect launches, so it reflects whatever the login step has just
    // stored.
    LaunchedEffect(loginState.step) { controller.tokenChanged(model.sessionStore.getToken()) }

    val session by controller.current.collectAsState()
    // Copied into a local because a delegated property cannot be smart-cast to non-null.
    val current = session
    if (current != null) {
        SignedInRoot(
            session = current,
            uploadVm = model.upload,
            onSignOut = controller::signOut,
            onUnauthorized = controller::unauthorized,
        )
    } else {
        LoginScreen(model.login)
    }
}

val appSurface: @Composable () -> Unit = @Composable {
    Surface(
        color = MaterialTheme.colorScheme.background,
        content = appContent
    )
}

val appRoot: @Composable () -> Unit = @Composable {
    FendeDexTheme {
        appSurface()
    }
}
