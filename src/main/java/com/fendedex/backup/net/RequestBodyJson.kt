/*
 * JSON body describing one file by sha3, name, folder, size and MIME type; creationDate may be
 * null and clientSsec defaults to true.
 */
package com.fendedex.backup.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestBodyJson(
    val sha3: String,
    val filename: String,
    val folder: String,
    @SerialName("creation_date") val creationDate: String?,
    val size: Long,
    val mime: String,
    @SerialName("client_ssec") val clientSsec: Boolean = true,
)
