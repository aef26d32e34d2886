package com.fendedex.backup.net

import kotlinx.serialization.Serializable

/** SSE-C key material sent as headers on the presigned PUT. */
@Serializable
data class Ssec(
    val algorithm: String,
    val key: String,
    val keyMd5: String,
)
