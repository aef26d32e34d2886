/*
 * Shows one photo and sharpens it in place. The state starts from the cached small thumbnail, if
 * there is one. A launched effect then requests the mid and full variants in turn, and swaps in
 * each bitmap that decodes. The state and the effect are keyed on the item's hash, so paging to
 * another item resets both. A bitmap goes to the zoomable image; otherwise an error line or a
 * spinner shows.
 */
package com.fendedex.backup.viewer

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import coil3.BitmapImage
import coil3.request.SuccessResult
import com.fendedex.backup.library.BlobVariant
import com.fendedex.backup.library.LibraryImages
import com.fendedex.backup.library.MediaItem

/**
 * One still photo, loaded progressively: the cached small thumbnail first,
 * then the mid rung, then full size capped at [FULL_PIXEL]. If no rung
 * yields a bitmap, an error line is shown instead.
 */
@Composable
fun PhotoPage(
    item: MediaItem,
    images: LibraryImages,
    thumbPx: Int,
    onTap: () -> Unit,
    onZoomChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The state is keyed on the hash, so a new item starts from its own cached thumbnail, or from
    // null when none is cached.
    var bitmap by remember(item.hash) {
        mutableStateOf<Bitmap?>(images.cached(item.hash, BlobVariant.THUMB_256, thumbPx))
    }
    var failed by remember(item.hash) { mutableStateOf(false) }
    LaunchedEffect(item.hash) {
        // got starts from the thumbnail, so failure is set only when no rung, including the cached
        // one, gave a bitmap.
        var got = bitmap
        for ((variant, px) in listOf(
            BlobVariant.THUMB_1024 to 1024,
            BlobVariant.FULL to ViewerCopy.FULL_PIXEL,
        )) {
            // A non-success result or a non-bitmap image is skipped, so the earlier, smaller
            // bitmap stays on screen.
            val img = (images.loader.execute(images.request(item.hash, variant, px)) as? SuccessResult)?.image
            (img as? BitmapImage)?.bitmap?.let { got = it; bitmap = it }
        }
        if (got == null) failed = true
    }
    Box(modifier.fillMaxSize(), Alignment.Center) {
        val decoded = bitmap
        when {
            decoded != null -> ZoomableImage(
                bitmap = decoded.asImageBitmap(),
                onTap = onTap,
                onZoomChanged = onZoomChanged,
            )
            failed -> Text(ViewerCopy.PHOTO_FAILED, color = Color.White)
            else -> CircularProgressIndicator()
        }
    }
}
