package com.fendedex.backup.viewer

import com.fendedex.backup.library.MediaSequence

/** Makes sure the item at [index] is loaded in the sequence. */
private suspend fun loadPage(
    sequence: MediaSequence,
    index: Int,
) = sequence.ensureLoaded(index)
