/*
 * Serializable record for one photo or video; fields that have defaults may be missing from
 * decoded input and then take those defaults.
 */
package com.fendedex.backup.library

import kotlinx.serialization.Serializable

@Serializable
data class MediaItem(
    val hash: String,
    val kind: MediaKind,
    val dateTaken: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationSeconds: Double? = null,
    val originalFilename: String,
    val playableVideo: Boolean = false,
    val videoNamespace: String? = null,
)
