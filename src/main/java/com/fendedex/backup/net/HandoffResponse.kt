/*
 * Serializable response holding one required code string, so decoding fails when code is missing.
 */
package com.fendedex.backup.net

import kotlinx.serialization.Serializable

@Serializable
internal data class HandoffResponse(val code: String)
