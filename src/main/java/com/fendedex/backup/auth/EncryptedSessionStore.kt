/*
 * Keeps the signed-in session's bearer token under a single key in an encrypted preference file,
 * so getToken, setToken and clear all act on that one entry.
 */
package com.fendedex.backup.auth

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

private const val KEY_TOKEN = "bearer_token"
private const val PREFS_NAME = "cmm_session"

class EncryptedSessionStore(context: Context) : SessionStore {
    /**
     * Key names are encrypted with deterministic AES256-SIV so each lookup finds the same entry;
     * values use AES256-GCM.
     */
    private val preferences = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override fun getToken(): String? = preferences.getString(KEY_TOKEN, null)

    override fun setToken(value: String?) {
        preferences.edit().apply {
            // A null token removes the entry, so getToken then returns null.
            if (value == null) {
                remove(KEY_TOKEN)
            } else {
                putString(KEY_TOKEN, value)
            }
        }.apply()
    }

    override fun clear() = setToken(null)
}
