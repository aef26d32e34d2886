package com.fendedex.backup.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The scrubber's shared state: [dragFraction] drives the bubble title, the
 * landing section and the handle position.
 */
class ScrubberState(private val index: TimelineIndex) {
    /** The fraction while a scrub is live; null at rest. */
    var dragFraction by mutableStateOf<Double?>(null)

    /** The bubble text: the title of the section at the drag fraction. */
    fun bubbleTitle(): String? = dragFraction?.let { index.sectionAt(it)?.title }

    /** Id of the section at the drag fraction. */
    fun landingSectionId(): String? = dragFraction?.let { index.sectionAt(it)?.id }

    /** Where the handle sits: the drag fraction while scrubbing, otherwise
     *  [scrollFraction], clamped to 0..1. */
    fun handleFraction(scrollFraction: Double): Double =
        (dragFraction ?: scrollFraction).coerceIn(0.0, 1.0)
}
