package com.fendedex.backup.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendedex.backup.auth.SessionStore
import com.fendedex.backup.net.ApiException
import com.fendedex.backup.net.AuthApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// One @, a dot after it, no spaces.
private val EMAIL_RE = Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""")

/**
 * Drives the email→code→signed-in wizard. The screen calls the typed submit functions
 * and renders [state]; the ViewModel owns validation, the API calls, error mapping,
 * and the persisted token.
 */
class LoginViewModel(
    private val authApi: AuthApi,
    private val session: SessionStore,
) : ViewModel() {
    private val _state = MutableStateFlow(LoginState())
    val state: StateFlow<LoginState> = _state.asStateFlow()

    /** Step 1 → 2: validate the email and ask the backend to send a one-time code. */
    fun submitEmail(raw: String) {
        val email = raw.trim().lowercase()
        // Input longer than 254 characters is rejected before the regex runs.
        if (email.length > 254 || !EMAIL_RE.matches(email)) {
            _state.update { it.copy(error = "That doesn't look like an email address.") }
            return
        }
        // Busy is set before the request starts, so the screen can block input while it is in
        // flight.
        _state.update { it.copy(error = null, email = email, busy = true) }
        viewModelScope.launch {
            try {
                authApi.requestCode(email)
                // Only a successful request moves to CODE; an ApiException leaves the step at
                // EMAIL.
                _state.update { it.copy(step = LoginStep.CODE, busy = false) }
            } catch (e: ApiException) {
                _state.update { it.copy(busy = false, error = messageFor(e)) }
            }
        }
    }

    /** Step 2 → done: exchange the code for a token, persist it, mark signed in. */
    fun submitCode(raw: String) {
        val code = raw.trim()
        if (code.isEmpty()) {
            _state.update { it.copy(error = "Enter the code from your email.") }
            return
        }
        _state.update { it.copy(error = null, busy = true) }
        viewModelScope.launch {
            try {
                // Uses the email stored by submitEmail, so the code is checked against the address
                // it was sent to.
                val token = authApi.verify(_state.value.email, code)
                // The token is stored before SIGNED_IN is published, so anything reacting to that
                // step finds it saved.
                session.setToken(token)
                _state.update { it.copy(busy = false, step = LoginStep.SIGNED_IN) }
            } catch (e: ApiException) {
                _state.update { it.copy(busy = false, error = messageFor(e)) }
            }
        }
    }

    fun signOut() {
        session.clear()
        // Replacing the whole state resets step, email, error and busy together.
        _state.value = LoginState()
    }

    /** "Use a different email" — back to the entry wizard. */
    fun back() {
        // The stored email is kept until submitEmail overwrites it.
        _state.update { it.copy(step = LoginStep.EMAIL, error = null) }
    }

    // Maps the API status code to a user-facing message.
    private fun messageFor(e: ApiException): String = when (e.code) {
        400 -> "That code is wrong or has expired. Request a new one."
        429 -> "Too many attempts. Wait a few minutes and try again."
        else -> "Couldn't reach BackupHub. Check your connection and try again."
    }
}
