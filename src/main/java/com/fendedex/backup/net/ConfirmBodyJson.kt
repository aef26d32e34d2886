/*
 * Serializable body that describes one file by its sha3, name, folder, size, MIME type and
 * optional creation date.
 */
package com.fendedex.backup.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * creation_date and uploaded_original are the JSON keys; uploadedOriginal defaults to true.
 */
@Serializable
internal data class ConfirmBodyJson(
    val sha3: String,
    val filename: String,
    val folder: String,
    @SerialName("creation_date") val creationDate: String?,
    val size: Long,
    val mime: String,
    @SerialName("uploaded_original") val uploadedOriginal: Boolean = true,
)
