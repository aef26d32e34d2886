/*
 * Runs a trash request on a sequence and reports the outcome through a failure callback, a done
 * callback and an unauthorized callback.
 */
package com.fendedex.backup.viewer

import com.fendedex.backup.library.MediaSequence
import com.fendedex.backup.net.ApiException

/**
 * Moves the item at [index] to the trash. A 401 goes to [onUnauthorized], any other
 * API failure calls [onFailed]; [onDone] runs in every case.
 */
internal suspend fun trashItem(
    sequence: MediaSequence,
    index: Int,
    onUnauthorized: () -> Unit,
    onFailed: () -> Unit,
    onDone: () -> Unit,
) {
    try {
        sequence.trash(index)
    } catch (failure: ApiException) {
        if (failure.code == 401) onUnauthorized() else onFailed()
    } finally {
        // The finally block also runs onDone when another exception or a cancellation
        // propagates.
        onDone()
    }
}
