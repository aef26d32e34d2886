/*
 * Holds the viewer's fixed strings and its photo size cap: the photo error, trash confirmation and
 * trash failure copy, and a delete title picked by media kind.
 */
package com.fendedex.backup.viewer

import com.fendedex.backup.library.MediaKind

/** The copy shared across the viewer surfaces, kept beside the screens that use it. */
object ViewerCopy {

    /** Largest edge requested for a photo. */
    const val FULL_PIXEL = 2400

    const val PHOTO_FAILED = "Couldn't load this photo."

    const val TRASH_MESSAGE =
        "It moves to Trash. You can restore it from Trash on vaultapp.example."

    const val TRASH_FAILED_TITLE = "Couldn't Delete"

    const val TRASH_FAILED_MESSAGE = "Check your connection and try again."

    const val TRASH_CONFIRM = "Delete"

    const val CANCEL = "Cancel"

    const val LATER = "Later"

    /**
     * Only VIDEO gets the video title; every other kind reads as a photo.
     */
    fun trashTitle(kind: MediaKind): String =
        if (kind == MediaKind.VIDEO) "Delete Video?" else "Delete Photo?"
}
