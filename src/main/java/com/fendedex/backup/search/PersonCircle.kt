/*
 * Renders a tappable person avatar: a circular surface-variant box holding the person's face,
 * loaded asynchronously through the library's image loader, with a one-line name beneath when
 * present. The face request is sized in pixels from the requested dp size, and a centered person
 * icon stands in while loading or after a failure.
 */
package com.fendedex.backup.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person as PersonIcon
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import com.fendedex.backup.library.LibraryImages
import com.fendedex.backup.library.Person

/**
 * A person's face in a circular avatar, with the person's name under it when there is one.
 * The whole column is one merged tap target.
 */
@Composable
fun PersonCircle(
    person: Person,
    images: LibraryImages,
    size: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Converts the avatar's dp size to whole pixels for the current density so the face is
    // requested at display resolution; for example, 48.dp at density 2.0 gives 96.
    val decodeSize = with(LocalDensity.current) { size.toPx() }.toInt()
    val bg = MaterialTheme.colorScheme.surfaceVariant
    // Click handling and semantics sit on the Column, not the Box, so both the circle and the name
    // respond to taps and are announced once.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                // Fall back to an "Unnamed person" label when nameless.
                contentDescription = person.name ?: SearchCopy.UNNAMED_PERSON
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping before the background makes both the fill and the image circular, and the
        // background shows behind the placeholder.
        Box(
            Modifier
                .size(size)
                .clip(CircleShape)
                .background(bg),
            contentAlignment = Alignment.TopStart,
        ) {
            // The same Placeholder fills both the loading and error slots, so a failed face looks
            // the same as one still loading; ContentScale.Crop fills the circle without
            // letterboxing.
            SubcomposeAsyncImage(
                model = images.faceRequest(person, decodeSize),
                contentDescription = null,
                imageLoader = images.loader,
                modifier = Modifier.fillMaxSize(),
                error = { Placeholder() },
                loading = { Placeholder() },
                contentScale = ContentScale.Crop,
            )
        }
        val name = person.name
        // A nameless person gets no Text at all, so the column is only the circle.
        if (name != null) {
            // The label may be 12dp wider than the circle before it ellipsizes on one line.
            Text(
                name,
                modifier = Modifier.widthIn(max = 12.dp + size),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Centered person icon filling the circle, tinted onSurfaceVariant to contrast with the
 * surfaceVariant background.
 */
@Composable
private fun Placeholder() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(
            Icons.Default.PersonIcon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
