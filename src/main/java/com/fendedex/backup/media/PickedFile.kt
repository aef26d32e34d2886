/*
 * Record of one picked file: URI, name, MIME, size, optional creation date.
 */
package com.fendedex.backup.media

data class PickedFile(
    val uri: String,
    val filename: String,
    val mime: String,
    val sizeBytes: Long,
    val creationDate: String?,
)
