/*
 * Serializable response with an optional email that decodes to null when the key is absent.
 */
package com.fendedex.backup.net

import kotlinx.serialization.Serializable

@Serializable
internal data class MeResponseBody(val email: String? = null)
