package com.fendedex.backup.library

import kotlinx.serialization.Serializable

/** One page of media rows, with the overall total. */
@Serializable
data class MediaPage(val rows: List<MediaItem>, val total: Int)
