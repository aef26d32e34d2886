/*
 * Draws one square, tappable grid cell for a media item: a cropped thumbnail loaded through the
 * given LibraryImages loader, a length badge for videos, and a refresh icon when loading failed
 * before any item arrived. The Box background and both image fallback painters share one color, so
 * the loading, error and missing states all look like the same flat tile. Accessibility text is
 * set once on the Box, so the image and icon carry no description of their own.
 */
package com.fendedex.backup.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/**
 * One square grid cell: a `thumb_256` image that flat-fills
 * `surfaceVariant` while loading or on error, and the video length badge
 * at the bottom-end.
 *
 * @param item the cell's media, or `null` when it isn't available yet (a
 *   placeholder renders).
 * @param failed the cell's media failed to load — the cell shows a refresh
 *   icon.
 * @param onClick invoked on tap; the cell is only clickable when [item] is set.
 */
@Composable
fun ThumbnailCell(
    item: MediaItem?,
    images: LibraryImages,
    sizePx: Int,
    failed: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once so that the Box background, the loading painter and the error painter all use the
    // same color.
    val placeholderColor = MaterialTheme.colorScheme.surfaceVariant
    // The null checks come first so that the later branches can read the item's fields; a null
    // item with failed true is reported as a failure, and any other null item as loading.
    val description = when {
        item == null && failed -> "Photo, failed to load"
        item == null -> "Photo, loading"
        item.kind == MediaKind.VIDEO -> "Video, ${LibraryFormatting.viewerDate(item.dateTaken)}"
        else -> "Photo, ${LibraryFormatting.viewerDate(item.dateTaken)}"
    }
    // Taps are disabled while item is null, so placeholder and failed cells ignore them;
    // aspectRatio(1f) keeps the cell square at whatever width it is given.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .background(placeholderColor)
            .clickable(enabled = item != null, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.TopStart,
    ) {
        when {
            // A present item takes priority over failed, so the cell shows its image even if
            // failed is still true.
            item != null -> {
                AsyncImage(
                    model = images.request(item.hash, BlobVariant.THUMB_256, sizePx),
                    contentDescription = null, // covered by the cell's semantics
                    imageLoader = images.loader,
                    modifier = Modifier.fillMaxSize(),
                    // Flat color while loading and as the error fallback.
                    placeholder = ColorPainter(placeholderColor),
                    error = ColorPainter(placeholderColor),
                    contentScale = ContentScale.Crop,
                )
                // Copied to a local so that the null check below smart-casts it for the duration
                // call; a video with no duration gets no badge.
                val duration = item.durationSeconds
                if (item.kind == MediaKind.VIDEO && duration != null) {
                    // The first padding insets the badge from the corner, the translucent black
                    // fills only the area inside that padding, and the second padding spaces the
                    // text within the dark box.
                    Text(
                        text = LibraryFormatting.duration(duration),
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(4.dp)
                            .background(Color.Black.copy(alpha = 0.55f))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Reached only when there is no item; a loading cell that has not failed draws nothing
            // beyond the flat background.
            failed -> {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
