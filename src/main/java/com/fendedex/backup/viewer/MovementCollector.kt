/*
 * Collects item counts and keeps the previous count in a shared Ref so that a repeated count is
 * dropped. It then either closes the viewer or moves the shared position by the selection's shift.
 */
package com.fendedex.backup.viewer

import androidx.compose.runtime.MutableState
import com.fendedex.backup.library.MediaSequence
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Follows changes of the sequence's count: closes the viewer when the sequence is
 * empty, and otherwise moves the position with the selection.
 */
private class MovementCollector(
    private val last: Ref.IntRef,
    private val sequence: MediaSequence,
    private val onClose: () -> Unit,
    private val positionState: MutableState<ViewerPosition>,
) : FlowCollector<Int> {

    override suspend fun emit(count: Int) {
        if (count == last.element) return
        // How far the selection moved since the previous count.
        val shift = sequence.translate(positionState.value.selection, last.element)
        last.element = count
        // The sequence's live count is read here, not the emitted value.
        if (sequence.count == 0) onClose() else {
            positionState.value = positionState.value.moved(shift, sequence.count)
        }
    }
}
