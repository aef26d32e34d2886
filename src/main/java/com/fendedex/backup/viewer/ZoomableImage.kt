/*
 * Shows a bitmap that can be pinch-zoomed, panned and double-tapped, keeping the zoom state in
 * Compose state. Gestures update scale and offset, and the image's graphics layer reads them on
 * each frame. Every offset is passed through clamped, which uses fitted to find the image's
 * on-screen size. A scale change also tells the caller whether the image is zoomed in.
 */
package com.fendedex.backup.viewer

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize

private const val DOUBLE_TAP_SCALE = 2.5f
private const val MAX_SCALE = 4f
private const val MIN_SCALE = 1f

/**
 * Pinch-zoom + pan + double-tap for an image.
 *
 * Panning is clamped to the picture's edges so a zoomed photo can't be dragged
 * into empty space, and whether the image is zoomed in is reported through
 * [onZoomChanged] whenever the scale changes.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ZoomableImage(
    bitmap: ImageBitmap,
    modifier: Modifier = Modifier,
    onTap: () -> Unit = {},
    /** Receives whether the image is (at least slightly) zoomed in. */
    onZoomChanged: (Boolean) -> Unit = {},
) {
    // Scale and offset are keyed on the bitmap, so a new image starts unzoomed and centred. The
    // container size is not keyed, because it does not depend on the image.
    var scale by remember(bitmap) { mutableFloatStateOf(1f) }
    var offset by remember(bitmap) { mutableStateOf(Offset.Zero) }
    var size by remember { mutableStateOf(IntSize.Zero) }

    // The effect below always calls the newest callback without restarting when the caller passes
    // a new lambda.
    val onZoomChangedUpdated by rememberUpdatedState(onZoomChanged)

    // Runs again on every scale change. It reports true only above 1.01, so tiny float drift left
    // after pinching back to 1 counts as not zoomed.
    LaunchedEffect(scale) { onZoomChangedUpdated(scale > MIN_SCALE + 0.01f) }

    val state = rememberTransformableState { zoomChange, panChange, _ ->
        val newScale = (scale * zoomChange).coerceIn(MIN_SCALE, MAX_SCALE)
        // The offset is clamped against newScale before scale is stored, so the pan limits always
        // match the scale being applied.
        offset = clamped(bitmap, size, offset + panChange, newScale)
        scale = newScale
    }

    Box(
        modifier
            .fillMaxSize()
            .onSizeChanged { size = it }
            .transformable(state, canPan = { scale > MIN_SCALE + 0.01f })
            .pointerInput(bitmap) {
                detectTapGestures(
                    onDoubleTap = { target ->
                        if (scale > MIN_SCALE + 0.01f) {
                            scale = MIN_SCALE
                            offset = Offset.Zero
                        } else {
                            // Zoom in on the tapped point.
                            val center = Offset(size.width / 2f, size.height / 2f)
                            scale = DOUBLE_TAP_SCALE
                            // The graphics layer scales about the container's centre. A point p is
                            // drawn at c + s(p − c) + offset, so an offset of (s − 1)(c − target)
                            // = 1.5(c − target) keeps the tapped point under the finger.
                            offset = clamped(bitmap, size, (center - target) * (DOUBLE_TAP_SCALE - 1f), DOUBLE_TAP_SCALE)
                        }
                    },
                    onTap = { onTap() },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Scaling is applied about the centre by the default transform origin, and
                    // translation is added afterwards in container pixels.
                    scaleX = scale
                    scaleY = scale
                    translationX = offset.x
                    translationY = offset.y
                },
        )
    }
}

/** Size the image actually occupies after ContentScale.Fit inside [container]. */
private fun fitted(bitmap: ImageBitmap, container: IntSize): Pair<Float, Float> {
    // The container size is zero before the first layout. Returning zero makes clamped force the
    // offset to zero.
    if (container.width == 0 || container.height == 0) return 0f to 0f
    val ratio = bitmap.width.toFloat() / bitmap.height
    val containerRatio = container.width.toFloat() / container.height
    // For a 4000×3000 bitmap in a 1080×1920 container, 1.33 > 0.56, so the image is width-bound at
    // 1080×810.
    return if (ratio > containerRatio) {
        container.width.toFloat() to (container.width / ratio)
    } else {
        (container.height * ratio) to container.height.toFloat()
    }
}

/** Pan limited so the zoomed image always fills the container. */
private fun clamped(
    bitmap: ImageBitmap,
    container: IntSize,
    target: Offset,
    scale: Float,
): Offset {
    val (fittedWidth, fittedHeight) = fitted(bitmap, container)
    // Continuing that example at scale 2.5: maxX = (2700 − 1080)/2 = 810 and maxY = (2025 −
    // 1920)/2 = 52.5. At scale 1 both limits are 0, so no pan is allowed.
    val maxX = maxOf(0f, (fittedWidth * scale - container.width) / 2f)
    val maxY = maxOf(0f, (fittedHeight * scale - container.height) / 2f)
    return Offset(
        x = target.x.coerceIn(-maxX, maxX),
        y = target.y.coerceIn(-maxY, maxY),
    )
}
