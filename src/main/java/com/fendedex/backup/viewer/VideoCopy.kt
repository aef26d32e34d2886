package com.fendedex.backup.viewer

/** The fixed copy video pages show, kept beside the screens that use it. */
object VideoCopy {

    /** The line an item that cannot play on this phone gives. */
    const val NOT_PLAYABLE = "This video can be played on vaultapp.example"

    /** The line a video that fails to play falls back to. */
    const val FAILED = "Couldn't play this video."
}
