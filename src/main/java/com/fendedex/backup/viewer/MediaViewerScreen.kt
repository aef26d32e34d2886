/*
 * Shows a full-screen, swipeable viewer over a media sequence. A single `position` value, holding
 * the selected sequence index and a window of pager pages, is the state that the pager, chrome,
 * loaders and trash flow all read. Control runs in a loop. A new `position.seat` scrolls the pager
 * to `position.page`, and the snapshotFlow collector turns settled pager pages back into
 * selections and recentres the window. Each selection change then persists the index and loads the
 * item. Sequence revisions remap the position, or close the viewer when nothing is left. Trashing
 * goes through a confirmation dialog, a coroutine call to trashItem, and a failure dialog.
 */
package com.fendedex.backup.viewer

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.fendedex.backup.library.LibraryApi
import com.fendedex.backup.library.LibraryFormatting
import com.fendedex.backup.library.LibraryImages
import com.fendedex.backup.library.MediaKind
import com.fendedex.backup.library.MediaSequence
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * The full-screen photo/video viewer.
 *
 * Pages left/right across the whole [sequence], opening at [startIndex]. The
 * pager shows a window of the sequence around the selection; pages that are
 * not loaded yet show a spinner and are fetched as the user lands on them.
 * A tap toggles the chrome, and the system bars hide along with it.
 */
@Composable
fun MediaViewerScreen(
    sequence: MediaSequence,
    startIndex: Int,
    images: LibraryImages,
    api: LibraryApi,
    token: String?,
    onClose: () -> Unit,
    onUnauthorized: () -> Unit,
) {
    // Seed the viewer at the saved selection as a WINDOW CENTER, not as a
    // first page. rememberSaveable keeps the selection across recreation;
    // the window is rebuilt around it.
    var persistedSelection by rememberSaveable { mutableIntStateOf(startIndex) }
    // Held with plain remember, so after recreation the position is rebuilt from
    // persistedSelection, with a fresh window around it from ViewerWindow.around and the current
    // sequence.count.
    var position by remember {
        mutableStateOf(
            ViewerPosition(
                persistedSelection,
                ViewerWindow.around(persistedSelection, sequence.count),
            ),
        )
    }
    // Saveable so the chrome state survives recreation; HideSystemBars then re-applies the
    // matching system bar state.
    var chromeVisible by rememberSaveable { mutableStateOf(true) }
    // A zoomed page disables pager paging so panning doesn't flip pages;
    // only the current page's zoom counts.
    var zoomed by remember { mutableStateOf(false) }
    // Holds the sequence index captured when Delete was tapped, not the live selection, so the
    // dialog and trashItem act on that item even if paging changes the selection while the dialog
    // is open.
    var pendingTrash by remember { mutableStateOf<Int?>(null) }
    // True from confirm until trashItem calls onDone; while set, the Delete button is disabled so
    // a second trash cannot start.
    var trashing by remember { mutableStateOf(false) }
    // Set only by trashItem's onFailed callback and cleared by either path out of the failure
    // dialog.
    var trashError by remember { mutableStateOf(false) }
    // Tied to this composition, so a trash coroutine launched here is cancelled if the viewer
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Window coordinates: pager page i is sequence index window.first + i.
    val pagerState = rememberPagerState(
        initialPage = position.page,
        pageCount = { position.window.count() },
    )
    val density = LocalDensity.current
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Recomputed only when screen width or density changes; e.g. 400 dp at density 2.5 gives
    // gridCellPx an input of 1000 px.
    val thumbPx = remember(screenWidthDp, density) {
        LibraryImages.gridCellPx(with(density) { screenWidthDp.dp.toPx() }.toInt())
    }

    // Consume `sequence.updates` at the top of the screen, so a membership
    // change recomposes the chrome even when no page read it.
    val updates = sequence.updates.collectAsState(initial = 0)

    // System back closes the viewer through the same onClose as the Back icon.
    BackHandler { onClose() }

    // System bars follow the chrome.
    HideSystemBars(hidden = !chromeVisible)

    // Keep the persisted copy current from the selection only.
    LaunchedEffect(position.selection) { persistedSelection = position.selection }

    // Drive the pager TO the window/selection target — without
    // animation when recentring recreated the window. The seating flag
    // (threaded through the collector) hard-gates selection updates
    // from pager state, so a frame captured pre-seek can't move the
    // selection off the window this seek just established.
    val seating = remember { Seating() }
    // Restarts only when a new seat value appears; a restart cancels an unfinished scroll and
    // begins a fresh one toward the latest target.
    LaunchedEffect(position.seat) {
        seating.active = true
        try {
            // scrollToPage jumps without animation; when the pager already shows the target page,
            // no scroll is issued.
            if (pagerState.currentPage != position.page) {
                pagerState.scrollToPage(position.page)
            }
        } finally {
            // In finally so the flag clears even when a newer seat cancels this run; otherwise the
            // collector would keep ignoring the pager.
            seating.active = false
        }
    }

    // Keep selection in step with paging (the swipe drives the pager,
    // which drives selection — one source of truth) and recentre the
    // window whenever the user is about to fall off its edge, so paging
    // out keeps working at any depth.
    LaunchedEffect(pagerState) {
        // Pairing page with scrolling makes the settle itself an emission: (5, true) followed by
        // (5, false) is a change, and only the latter commits page 5. Repeated identical pairs are
        // dropped.
        snapshotFlow { pagerState.currentPage to pagerState.isScrollInProgress }
            .distinctUntilChanged()
            .collect { (page, scrolling) ->
                val before = position
                // Selection follows the pager only while the pager is settled;
                // while our own seek runs, the seat loop owns the selection.
                position = when {
                    // Any emission while scrollToPage runs leaves the position as it was.
                    seating.active -> before // our own seek; seat loop owns it
                    scrolling -> before // transient flicker, not a commit
                    // Selecting the settled page recentres the window, against the current
                    // sequence.count, when the selection nears its edge.
                    else -> before.settledOn(page, sequence.count)
                }
            }
    }

    // Load the selected item on demand as the user lands on it.
    LaunchedEffect(position.selection) { sequence.ensureLoaded(position.selection) }

    // Follow revision bumps: remap the position onto the new contents, and
    // leave the viewer once nothing is left to show.
    LaunchedEffect(sequence) {
        // Starts from the revision seen at launch, so only strictly newer revisions act; equal or
        // older values are skipped.
        var lastRevision = sequence.revision
        sequence.revisions.collect { revision ->
            if (revision > lastRevision) {
                val fromRevision = lastRevision
                lastRevision = revision
                // An empty sequence closes the viewer and leaves position untouched, so no window
                // is built over zero items.
                if (sequence.count == 0) {
                    onClose()
                } else {
                    // Re-mapping pivots on the current selection and
                    // rebuilds the window — bounded work on one object, so
                    // it cannot cascade with pager state.
                    position = position.moved(
                        sequence.translate(position.selection, fromRevision),
                        sequence.count,
                    )
                }
            }
        }
    }

    // The black background fills any area that a page does not cover.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The pager renders the CURRENT window; page <-> sequence index
        // is window.first + page everywhere below.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1,
            userScrollEnabled = !zoomed,
            key = { page -> position.window.first + page },
        ) { page ->
            val itemIndex = page + position.window.first
            // isCurrent is true only for the selected index, and onZoomChanged is filtered the
            // same way, so a neighbouring page kept by beyondViewportPageCount cannot lock paging.
            Page(
                sequence = sequence,
                index = itemIndex,
                images = images,
                api = api,
                token = token,
                thumbPx = thumbPx,
                isCurrent = itemIndex == position.selection,
                onTap = { chromeVisible = !chromeVisible },
                onZoomChanged = { zoom -> if (itemIndex == position.selection) zoomed = zoom },
            )
        }

        // Chrome: top bar, shown together with the system bars.
        if (chromeVisible) {
            // The read registers the recompose dependency on store updates.
            @Suppress("UnusedExpression")
            updates.value
            // Null while the selected item is not loaded: viewerDate then receives null and the
            // Delete button stays disabled.
            val currentItem = sequence.item(position.selection)
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
                }
                // Takes the remaining row width between the two icons, so the date stays centred.
                Text(
                    LibraryFormatting.viewerDate(currentItem?.dateTaken),
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Ask before moving the selected item to Trash.
                IconButton(
                    onClick = {
                        pendingTrash = position.selection
                    },
                    enabled = currentItem != null && !trashing,
                ) {
                    Icon(Icons.Default.Delete, "Move to phone Trash", tint = Color.White)
                }
            }
        }
    }

    // Trash confirmation. The title follows the media kind (video vs photo)
    // so the prompt matches what the user tapped.
    pendingTrash?.let { index ->
        val kind = sequence.item(index)?.kind ?: MediaKind.PHOTO
        // Falls back to the photo wording when the item at the captured index can no longer be
        // resolved.
        AlertDialog(
            onDismissRequest = { pendingTrash = null },
            title = { Text(ViewerCopy.trashTitle(kind)) },
            text = { Text(ViewerCopy.TRASH_MESSAGE) },
            confirmButton = {
                TextButton(onClick = {
                    pendingTrash = null
                    trashing = true
                    scope.launch {
                        // pendingTrash is already null, so the dialog has closed. trashItem
                        // receives the captured index, and onDone re-enables the Delete button.
                        trashItem(
                            sequence = sequence,
                            index = index,
                            onUnauthorized = onUnauthorized,
                            onFailed = { trashError = true },
                            onDone = { trashing = false },
                        )
                    }
                }) { Text(ViewerCopy.TRASH_CONFIRM) }
            },
            dismissButton = {
                TextButton(onClick = { pendingTrash = null }) { Text(ViewerCopy.CANCEL) }
            },
        )
    }

    // Shown when moving the item to Trash failed.
    if (trashError) {
        // Has only one button; it and an outside dismiss both just clear trashError.
        AlertDialog(
            onDismissRequest = { trashError = false },
            confirmButton = {
                TextButton(onClick = { trashError = false }) { Text(ViewerCopy.LATER) }
            },
            title = { Text(ViewerCopy.TRASH_FAILED_TITLE) },
            text = { Text(ViewerCopy.TRASH_FAILED_MESSAGE) },
        )
    }
}

/**
 * One viewer page for the item at [index]: a tap-to-retry prompt if its fetch
 * failed, a spinner while it is absent, otherwise a video or photo page.
 *
 * Reading `sequence.updates` here registers the recompose dependency, so the
 * page swaps its spinner for the item once it arrives. The observed value is
 * intentionally ignored — [index] is re-resolved against the current store.
 */
@Composable
private fun Page(
    sequence: MediaSequence,
    index: Int,
    images: LibraryImages,
    api: LibraryApi,
    token: String?,
    thumbPx: Int,
    isCurrent: Boolean,
    onTap: () -> Unit,
    onZoomChanged: (Boolean) -> Unit,
) {
    // Each page collects updates itself, so it recomposes when its own item arrives, even while
    // the chrome is hidden.
    val updates = sequence.updates.collectAsState(initial = 0)
    // The read is what registers the recompose-scope dependency, not this value.
    @Suppress("UnusedExpression")
    updates.value
    // Resolved by index on every recomposition, so after a store change the page shows whatever
    // the store now holds at that index.
    val item = sequence.item(index)
    val scope = rememberCoroutineScope()
    // Order matters: the failure check comes before the plain null check so a failed fetch shows
    // retry, not a spinner; any loaded non-video kind goes to PhotoPage.
    when {
        // A failed fetch must not spin forever: show a labelled,
        // tap-to-retry error state instead.
        item == null && sequence.didFailToLoad(index) -> {
            // Remembered on scope, sequence and index so the click lambda keeps its identity
            // across recompositions; the retry runs in the page's scope and is cancelled if the
            // page leaves composition.
            val retry: () -> Unit = remember(scope, sequence, index) {
                { scope.launch { sequence.ensureLoaded(index) } }
            }
            Column(
                modifier = Modifier.fillMaxSize().clickable(onClick = retry),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(ViewerCopy.PHOTO_FAILED, color = Color.White)
                Text(
                    "Tap to retry",
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        item == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // Only the video page gets api, token and isCurrent; only the photo page reports zoom
        // changes.
        item.kind == MediaKind.VIDEO -> VideoPage(
            item = item, api = api, token = token, images = images,
            thumbPx = thumbPx, isCurrent = isCurrent, onTap = onTap,
        )
        else -> PhotoPage(
            item = item, images = images, thumbPx = thumbPx, onTap = onTap,
            onZoomChanged = onZoomChanged,
        )
    }
}

/**
 * Shows or hides the status and navigation bars through the hosting activity window's insets
 * controller, and shows them again on dispose.
 */
@Composable
private fun HideSystemBars(hidden: Boolean) {
    val view = LocalView.current
    DisposableEffect(hidden) {
        // When the view's context is not an Activity there is no window: nothing is hidden and
        // dispose does nothing.
        val window = (view.context as? Activity)?.window ?: return@DisposableEffect onDispose {}
        val controller = WindowCompat.getInsetsController(window, view)
        if (hidden) controller.hide(WindowInsetsCompat.Type.systemBars())
        else controller.show(WindowInsetsCompat.Type.systemBars())
        // Runs before the effect re-runs for a new hidden value and when the viewer leaves
        // composition, so the bars are always shown again after the viewer closes.
        onDispose { controller.show(WindowInsetsCompat.Type.systemBars()) }
    }
}
