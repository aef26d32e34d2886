/*
 * Renders the sign-in form from the view model's state, and sends the typed e-mail or code to that
 * view model when a button is pressed. The typed text lives only in this composable, while step,
 * busy flag and error message come from the view model. The step picks which field and buttons
 * show, the busy flag locks every control and adds a spinner, and any error text shows under
 * either step. The "New here?" button leaves the app through the platform's URI handler.
 */
package com.fendedex.backup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The site that the "New here?" button opens. */
private const val SIGN_UP_URL = "https://backuphub.example"

/**
 * The sign-in wizard: an e-mail step, then a code step, rendered from [LoginViewModel.state]. Input
 * is disabled while a call runs.
 */
@Composable
fun LoginScreen(viewModel: LoginViewModel) {
    // collectAsState recomposes the form on every new state, so a step change swaps the fields
    // without any local bookkeeping.
    val state by viewModel.state.collectAsState()
    val uriHandler = LocalUriHandler.current
    // rememberSaveable keeps typed text across activity recreation; the e-mail is kept while the
    // code step shows, so going back finds it still filled in.
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // One flag gates every field and button, so a second submit can't start while a call is
    // running.
    val enabled = !state.busy
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        // Any step other than CODE renders the e-mail step.
        if (state.step == LoginStep.CODE) {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { CodeLabel() },
                enabled = enabled,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            // The raw code text is passed on unchecked; messages such as the one for an empty code
            // come back through state.error.
            Button(onClick = { viewModel.submitCode(code) }, enabled = enabled) { Text("Sign in") }
            // The code is cleared before going back, so a later code step starts empty while the
            // e-mail text stays.
            TextButton(onClick = { code = ""; viewModel.back() }, enabled = enabled) { UseDifferentEmailText() }
        } else {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { EmailLabel() },
                enabled = enabled,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(onClick = { viewModel.submitEmail(email) }, enabled = enabled) { Text("Continue") }
            // SignInTest checks that this launches a VIEW intent for the sign-up site.
            TextButton(onClick = { uriHandler.openUri(SIGN_UP_URL) }, enabled = enabled) { NewHereSignUpText() }
        }
        // Shown under whichever step is active.
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
        if (state.busy) CircularProgressIndicator()
        VersionFooter()
    }
}
