/*
 * Media type of an item, serialized as the lowercase strings "photo" or "video".
 */
package com.fendedex.backup.library

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MediaKind {
    @SerialName("photo") PHOTO,
    @SerialName("video") VIDEO,
}
