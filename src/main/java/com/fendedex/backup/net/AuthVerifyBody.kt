/*
 * Serializable payload pairing an email with a code; both fields are required.
 */
package com.fendedex.backup.net

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthVerifyBody(val email: String, val code: String)
