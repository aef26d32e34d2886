package com.fendedex.backup.auth

/** Stores the bearer token of the signed-in session. */
interface SessionStore {
    /**
     * Returns null when no session is stored.
     */
    fun getToken(): String?

    fun setToken(value: String?)

    /**
     * Drops the stored token.
     */
    fun clear()
}
