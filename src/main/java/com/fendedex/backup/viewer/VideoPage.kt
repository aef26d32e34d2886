/*
 * Shows one video page in the viewer. The page starts with a small cached thumbnail as its poster
 * and upgrades it to a larger one. A video that can't be played here shows only the poster with a
 * caption. Otherwise it builds an ExoPlayer that sends the token as a bearer header. Two state
 * flags, set from the player's listener, decide whether the poster covers the PlayerView and
 * whether an error line is shown.
 */
package com.fendedex.backup.viewer

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import coil3.BitmapImage
import coil3.request.SuccessResult
import com.fendedex.backup.library.BlobVariant
import com.fendedex.backup.library.LibraryApi
import com.fendedex.backup.library.LibraryImages
import com.fendedex.backup.library.MediaItem

/**
 * Full-bleed video playback for the viewer pager through Media3, with the
 * poster shown until the first frame renders and whenever playback fails.
 *
 * [isCurrent] gates playback: a page that isn't current stays paused, stopping
 * the lifecycle pauses playback and leaving composition releases the player.
 */
@OptIn(UnstableApi::class)
@Composable
fun VideoPage(
    item: MediaItem,
    api: LibraryApi,
    token: String?,
    images: LibraryImages,
    thumbPx: Int,
    isCurrent: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed by hash, so a new item starts again from its cached thumbnail; the value may be null,
    // and then no poster is drawn until the larger image loads.
    val poster = remember(item.hash) {
        mutableStateOf(images.cached(item.hash, BlobVariant.THUMB_256, thumbPx))
    }
    // Reruns per hash; the poster is replaced only when the load succeeds with a bitmap-backed
    // image, so a failed or non-bitmap result keeps the smaller thumbnail.
    LaunchedEffect(item.hash) {
        val req = images.request(item.hash, BlobVariant.THUMB_1024, 1024)
        val result = images.loader.execute(req)
        if (result is SuccessResult) {
            (result.image as? BitmapImage)?.bitmap?.let { poster.value = it }
        }
    }

    if (!item.playableVideo) {
        // Not playable here: the poster stays with a caption, and onTap keeps working.
        Box(
            modifier = modifier.fillMaxSize().background(Color.Black).clickable(onClick = onTap),
            contentAlignment = Alignment.Center,
        ) {
            Poster(poster.value)
            Text(
                text = "This video can be played on streamhub.example",
                color = Color.White,
                modifier = Modifier.padding(24.dp),
            )
        }
        return
    }

    // Both flags are keyed by hash, so swiping to another item resets them to false.
    var failed by remember(item.hash) { mutableStateOf(false) }
    var rendered by remember(item.hash) { mutableStateOf(false) }

    // The player is rebuilt when the hash or token changes; a null token gives no headers, and the
    // headers go on every HTTP request this player's data source makes.
    val player = remember(item.hash, token) {
        val headers = token?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()
        val dataFactory = DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers)
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataFactory))
            .build()
            .apply {
                setMediaItem(androidx.media3.common.MediaItem.fromUri(VideoSource.url(api, item)))
                // The callbacks write Compose state, so an error or the first rendered frame
                // recomposes the overlay below.
                addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) { failed = true }
                    override fun onRenderedFirstFrame() { rendered = true }
                })
                // Preparing here, not on play, lets a page that isn't current load media before
                // the user reaches it.
                prepare()
            }
    }

    // Keyed on the player itself, so a rebuilt player (new hash or token) gets the old one
    // released.
    DisposableEffect(player) {
        onDispose { player.release() }
    }

    // Restarts whenever isCurrent or the player changes; a lifecycle stop or a key change runs
    // onStopOrDispose and pauses first.
    LifecycleStartEffect(isCurrent, player) {
        if (isCurrent) player.play() else player.pause()
        onStopOrDispose { player.pause() }
    }

    Box(
        modifier = modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // PlayerView is mounted unless playback failed; the poster covers it
        // until the first frame renders, and stays with an error line after a
        // failure.
        if (!failed) {
            // The update block sets the player on each update, so a rebuilt player is attached to
            // the existing view.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = true
                        setShowNextButton(false)
                        setShowPreviousButton(false)
                        // A black shutter matches the Box background, so no other colour flashes
                        // before the first frame.
                        setShutterBackgroundColor(0xFF000000.toInt())
                    }
                },
                update = { it.player = player },
            )
        }
        // Cases: rendered=false and failed=false gives the poster over the player; rendered=true
        // and failed=false shows only the video; failed=true shows the poster and error line with
        // no PlayerView.
        if (!rendered || failed) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Poster(poster.value)
                if (failed) {
                    Text(
                        text = VideoCopy.FAILED,
                        color = Color.White,
                        modifier = Modifier.padding(24.dp),
                    )
                }
            }
        }
    }
}

/**
 * Draws nothing for a null bitmap; Fit scaling keeps the whole image visible in the page.
 */
@Composable
private fun Poster(bitmap: Bitmap?) {
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}
