package com.fendedex.backup.viewer

import com.fendedex.backup.library.BlobVariant
import com.fendedex.backup.library.LibraryApi
import com.fendedex.backup.library.MediaItem

/** Where a given video's bytes come from. */
object VideoSource {

    /** The variant carrying the viewable bytes of [item]. */
    fun variant(item: MediaItem): BlobVariant = when (item.videoNamespace) {
        "original" -> BlobVariant.ORIGINAL
        else -> BlobVariant.WEB_VIDEO
    }

    /** The download URL of [item]'s viewable bytes. */
    fun url(api: LibraryApi, item: MediaItem): String = api.blobUrl(item.hash, variant(item))
}
