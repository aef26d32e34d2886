/*
 * Serializable request payload carrying only an email address, via kotlinx.serialization.
 */
package com.fendedex.backup.net

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthRequestBody(val email: String)
