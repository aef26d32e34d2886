/*
 * Runs a trash request on a sequence and reports the outcome through two mutable flags and an
 * unauthorized callback.
 */
package com.fendedex.backup.viewer

import androidx.compose.runtime.MutableState
import com.fendedex.backup.library.MediaSequence
import com.fendedex.backup.net.ApiException

/**
 * Moves the item at [target] to the trash. A 401 goes to [onUnauthorized], any other
 * API failure raises [trashFailed]; [trashing] is cleared in every case.
 */
private suspend fun trashItem(
    sequence: MediaSequence,
    target: Int,
    onUnauthorized: () -> Unit,
    trashFailed: MutableState<Boolean>,
    trashing: MutableState<Boolean>,
) {
    try {
        sequence.trash(target)
    } catch (failure: ApiException) {
        if (failure.code == 401) onUnauthorized() else trashFailed.value = true
    } finally {
        // The finally block also resets the trashing flag when another exception or a cancellation
        // propagates.
        trashing.value = false
    }
}
