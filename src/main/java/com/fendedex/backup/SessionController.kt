/*
 * Holds the current signed-in session in a state flow and swaps it when the token changes or the
 * user leaves. All three entry points write the flow synchronously, so collectors see the change
 * at once. Any server or disk work on the old session runs afterwards, in a coroutine on the given
 * scope that keeps its own reference to the previous session.
 */
package com.fendedex.backup

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps one live [SignedInSession] for as long as a session token exists. When the token changes a
 * fresh session is built from it; when it becomes `null` the session value becomes `null`.
 */
class SessionController(
    private val build: (String) -> SignedInSession,
    private val revoke: suspend (SignedInSession) -> Unit,
    private val purge: suspend (SignedInSession) -> Unit,
    private val clearLocal: () -> Unit,
    private val scope: CoroutineScope,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    initialToken: String? = null,
) {
    /**
     * Built eagerly at construction, so a non-null initial token calls build before the controller
     * is used.
     */
    private val _current = MutableStateFlow(initialToken?.let(build))
    val current: StateFlow<SignedInSession?> = _current.asStateFlow()

    /** Rebuilds the session only when the token differs from the current session's token. */
    fun tokenChanged(token: String?) {
        // Equal tokens return early, including null against no session, so the same token never
        // rebuilds the graph. A new token replaces the session, and the old one is dropped here
        // without being purged.
        if (_current.value?.token == token) return
        _current.value = token?.let(build)
    }

    /**
     * The deliberate UI action: tear the local session down immediately, then revoke the token
     * server-side and purge the session's local data. Failures of either step are ignored, and the
     * purge runs even if the revoke failed.
     */
    fun signOut() {
        // The previous session is captured before the flow is cleared, so the coroutine still has
        // it after current already reads null.
        val previous = _current.value
        _current.value = null
        clearLocal()
        if (previous != null) {
            scope.launch(main) {
                runCatching { revoke(previous) }
                runCatching { purge(previous) }
            }
        }
    }

    /**
     * The 401 path. Nothing is revoked; local state is dropped and the session's local data purged.
     */
    fun unauthorized() {
        val previous = _current.value
        _current.value = null
        clearLocal()
        if (previous != null) {
            scope.launch(main) {
                runCatching { purge(previous) }
            }
        }
    }
}
