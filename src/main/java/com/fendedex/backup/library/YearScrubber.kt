/*
 * Draws a vertical strip at the grid's trailing edge with a handle that follows the grid's scroll
 * fraction, plus a title bubble while dragging. Drag events turn the finger's y position into a
 * fraction of the track height and store it in a ScrubberState kept per index. That state supplies
 * the handle fraction, the bubble title and the landing section id. On drag end the landing id is
 * read and passed to onRelease before the fraction is cleared. Reversing those steps would read
 * the state after the drag value is gone.
 */
package com.fendedex.backup.library

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * A dedicated drag strip that lets the user scrub through the library's sections and jump to any
 * year. Dragging along the strip picks a section; releasing hands that section's id to [onRelease].
 *
 * It sits at the viewport's trailing edge, stays quiet when idle and lights up as the user drags.
 * The scrubber shows while [visible] is set; a drag in progress keeps it visible regardless of
 * [visible], so releasing the press through the appear/hide window still completes the gesture.
 */
@Composable
fun YearScrubber(
    index: TimelineIndex,
    scroll: GridScroll,
    visible: Boolean,
    onRelease: (sectionId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The state is rebuilt whenever index changes, so a new index discards any drag fraction held
    // by the old state.
    val state = remember(index) { ScrubberState(index) }
    // The gesture handler is keyed on the index only, so read the latest callback through state.
    val release by rememberUpdatedState(onRelease)
    // A non-null drag fraction drives three things below: forced visibility, the primary handle
    // colour and whether the bubble is drawn.
    val dragging = state.dragFraction != null

    // For example, if visible turns false mid-drag, the strip stays shown until onDragEnd or
    // onDragCancel sets the fraction back to null.
    AnimatedVisibility(
        visible = visible || dragging,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // BoxWithConstraints supplies maxHeight for the handle travel. Padding comes before
        // pointerInput, so size.height in the gesture block is the inner height, and a y of 0 is
        // the top of the inset area. Fractions are not clamped here, so a finger above the track
        // yields a negative value. Keying pointerInput on index restarts the gesture handler
        // together with the new state.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxHeight()
                .width(TRACK_WIDTH)
                .padding(vertical = TRACK_INSET)
                .pointerInput(index) {
                    // Press-drag-release only: press to grab, drag to scrub, release to snap. We
                    // call detectDragGestures() directly on the scrubber surface so a finger-down
                    // there becomes the drag pointer.
                    detectDragGestures(
                        onDragStart = { offset ->
                            state.dragFraction = (offset.y / size.height).toDouble()
                        },
                        onDragEnd = {
                            val landed = state.landingSectionId()
                            if (landed != null) {
                                // Nothing is delivered when landingSectionId returns null. The
                                // delegate always holds the onRelease from the latest composition,
                                // even though the gesture block is not restarted for it.
                                release(landed)
                            }
                            // Drop the fraction so the idle layout and the scroll-mapped handle
                            // take over; the value at the moment of release is what was just
                            // delivered to onRelease.
                            state.dragFraction = null
                        },
                        onDragCancel = { state.dragFraction = null },
                        onDrag = { change, _ ->
                            change.consume()
                            state.dragFraction = (change.position.y / size.height).toDouble()
                        },
                    )
                }
                .semantics { contentDescription = "Scrub through the library" },
        ) {
            // The handle's vertical position is the only piece that's scroll-driven: every tick of
            // the grid lands through GridScroll. Travel is the track height minus the handle's, so
            // the 6dp-wide / 36dp-tall handle stays inside the track while we slide it.
            val density = LocalDensity.current
            // maxHeight already excludes TRACK_INSET. For example, a 400dp inner track gives 364dp
            // of travel, converted to pixels.
            val handleTravel = with(density) { (maxHeight - HANDLE_HEIGHT).toPx() }
            // For example, a handle fraction of 0.5 with 728px of travel puts the handle top at
            // 364px.
            val handleTop = (state.handleFraction(scroll.fraction) * handleTravel).roundToInt()

            // The lambda form of offset applies handleTop when the handle is placed. Changing the
            // scroll position therefore moves the handle without changing its size.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset { IntOffset(x = 0, y = handleTop) }
                    .padding(end = 4.dp)
                    .width(HANDLE_WIDTH)
                    .height(HANDLE_HEIGHT)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        if (dragging) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
            )

            // The current section title — shown only while the user is actively scrubbing. The
            // bubble floats beside the handle on an opaque surface and goes away the moment the
            // user lifts their finger.
            state.bubbleTitle()?.let { title ->
                if (dragging) {
                    // Offset comes before clip, background and padding, so the whole rounded
                    // surface moves as one unit. It sits BUBBLE_GAP_PX left of the trailing edge
                    // and BUBBLE_LIFT_PX above the handle top.
                    Text(
                        text = title,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset { IntOffset(x = -BUBBLE_GAP_PX, y = handleTop - BUBBLE_LIFT_PX) }
                            .clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
        }
    }
}

/* -----------------------------------------------------------------------------------------------
 * Layout constants
 * ----------------------------------------------------------------------------------------------- */

private val TRACK_WIDTH = 24.dp
/**
 * This inset applies to both the top and bottom. It shrinks both the height used for drag
 * fractions and the handle's travel.
 */
private val TRACK_INSET = 8.dp
/**
 * The handle sits 4dp in from the trailing edge of the 24dp track.
 */
private val HANDLE_WIDTH = 6.dp
/**
 * This is subtracted from the track height to get the travel. At fraction 1 the handle's bottom
 * meets the bottom of the inset area.
 */
private val HANDLE_HEIGHT = 36.dp

// Where the section title sits while the user is scrubbing: BUBBLE_GAP_PX pushes the bubble left
// of the handle so it doesn't cover the track, BUBBLE_LIFT_PX raises it slightly above the handle.
private const val BUBBLE_GAP_PX = 60
/**
 * Both bubble offsets are raw pixels placed directly into IntOffset, not dp. The visible gap
 * therefore shrinks on denser screens.
 */
private const val BUBBLE_LIFT_PX = 10
