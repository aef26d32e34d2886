/*
 * Holds a token and an optional expires_at value, read into expiresAt and null when absent.
 */
package com.fendedex.backup.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AuthVerifyResponse(val token: String, @SerialName("expires_at") val expiresAt: Long? = null)
