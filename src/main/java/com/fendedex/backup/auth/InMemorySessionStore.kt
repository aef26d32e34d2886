package com.fendedex.backup.auth

/** Holds the bearer token in memory only, for the lifetime of one signed-in session. */
class InMemorySessionStore : SessionStore {
    @Volatile
    private var token: String? = null

    override fun getToken(): String? = token

    override fun setToken(value: String?) {
        token = value
    }

    override fun clear() = setToken(null)
}
