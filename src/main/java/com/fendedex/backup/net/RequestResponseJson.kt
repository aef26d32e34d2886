/*
 * JSON reply with a required status; uploadUrl and ssec default to null, so a reply missing either
 * key still decodes.
 */
package com.fendedex.backup.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestResponseJson(
    val status: String,
    @SerialName("upload_url") val uploadUrl: String? = null,
    val ssec: Ssec? = null,
)
