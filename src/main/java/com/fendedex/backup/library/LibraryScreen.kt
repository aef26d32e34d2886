/*
 * Shows the media library as a screen driven by TimelineStore state: it picks a spinner, a failure
 * panel with retry, a pull-to-refresh empty message or the grid from the current phase. The grid
 * ties a LazyListState to a ScrollCollector that passes visible-range and scrolling changes to the
 * store and GridScroll. It also loads the edge rows again on each revision and performs jumps
 * asked for by the caller or by the YearScrubber. The pinned month label and the scrubber sit over
 * the list and read GridScroll. Cells fetch their item from the store by offset and are
 * rebuilt whenever pagesVersion changes.
 */
package com.fendedex.backup.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * How long the scrubber stays on screen after scroll activity, in milliseconds. The effect
 * restarts on each activity change, so the 3000 ms always counts from the latest change.
 */
private const val SCRUBBER_LINGER_MS = 3000L

/**
 * Media grid: a LazyColumn of month headers and media rows, with a pinned
 * month label and a [YearScrubber]. Renders directly from [TimelineStore].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    store: TimelineStore,
    images: LibraryImages,
    scroll: GridScroll,
    jumpTo: String?,
    onJumped: () -> Unit,
    onOpen: (offset: Int) -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
) {
    val uiState by store.state.collectAsState()
    val scope = rememberCoroutineScope()
    // True only while a launched store.refresh() call is running. Both PullToRefreshBox branches
    // read it to show their indicator.
    var refreshing by remember { mutableStateOf(false) }
    // Shared by the Empty and Loaded branches, so a pull on either view runs the same refresh.
    val refresh: () -> Unit = {
        scope.launch {
            refreshing = true
            store.refresh()
            refreshing = false
        }
    }

    // The phase alone picks the subtree, and Idle and Loading both show the spinner. The phase is
    // bound to a local so Failed's message can be read without a cast.
    when (val phase = uiState.phase) {
        TimelineStore.Phase.Idle,
        TimelineStore.Phase.Loading,
        -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }

        is TimelineStore.Phase.Failed -> Column(
            modifier = modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Couldn't load your library", style = MaterialTheme.typography.titleMedium)
            Text(
                phase.message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // Retry goes through load rather than the refresh lambda, so it never sets
            // refreshing and shows no pull indicator.
            Button(onClick = { scope.launch { LibraryLoadAction(store)() } }) { Text("Retry") }
        }

        TimelineStore.Phase.Empty -> PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = refresh,
            modifier = modifier.fillMaxSize(),
        ) {
            // The vertical scroll lets the pull gesture reach PullToRefreshBox, even though the
            // short message never fills the screen.
            Box(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    modifier = Modifier.padding(32.dp),
                    text = "No photos or videos found",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        TimelineStore.Phase.Loaded -> {
            // A Loaded phase with no index draws nothing, because return leaves the composable
            // before any content is emitted.
            val index = uiState.index ?: return
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = refresh,
                modifier = modifier.fillMaxSize(),
            ) {
                Grid(
                    store = store,
                    index = index,
                    images = images,
                    scroll = scroll,
                    hasFailedPages = uiState.hasFailedPages,
                    revision = uiState.revision,
                    pagesVersion = uiState.pagesVersion,
                    jumpTo = jumpTo,
                    onJumped = onJumped,
                    onOpen = onOpen,
                    listState = listState,
                )
            }
        }
    }
}

@Composable
private fun Grid(
    store: TimelineStore,
    index: TimelineIndex,
    images: LibraryImages,
    scroll: GridScroll,
    hasFailedPages: Boolean,
    revision: Int,
    pagesVersion: Int,
    jumpTo: String?,
    onJumped: () -> Unit,
    onOpen: (Int) -> Unit,
    listState: LazyListState,
) {
    // Holds a target id picked on the scrubber until the jump effect consumes it and sets it back
    // to null.
    var localJump by remember { mutableStateOf<String?>(null) }
    var scrubberVisible by remember { mutableStateOf(false) }

    // Show the scrubber on scroll activity, then hide it after a linger.
    LaunchedEffect(scroll.activity) {
        // Activity 0 is treated as "no scrolling yet", so the first composition doesn't flash the
        // scrubber. Each later value cancels the pending delay and starts a new one.
        if (scroll.activity == 0) return@LaunchedEffect
        scrubberVisible = true
        delay(SCRUBBER_LINGER_MS)
        scrubberVisible = false
    }

    val scope = rememberCoroutineScope()
    // Decode size for grid cells, derived from the window width.
    val density = LocalDensity.current
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    val gridCellPx = remember(screenWidthDp, density) {
        // For example, a 400 dp window at density 2.75 passes 1100 px to gridCellPx. The value is
        // computed again only when the width or density changes.
        LibraryImages.gridCellPx(with(density) { screenWidthDp.dp.toPx() }.toInt())
    }
    // The failed-pages banner comes first in the list, so list indices run this far ahead of rows.
    val bannerRows by rememberUpdatedState(if (hasFailedPages) 1 else 0)
    // Track the visible row range and whether a scroll is in progress.
    LaunchedEffect(listState, index) {
        // The effect is keyed on index, so a new index restarts collection with a ScrollCollector
        // built for it.
        snapshotFlow {
            val items = listState.layoutInfo.visibleItemsInfo.map { it.index - bannerRows }.filter { it >= 0 }
            // distinctUntilChanged drops layout frames where neither edge nor the scrolling flag
            // changed, so the collector only sees real changes.
            Triple(items.firstOrNull(), items.lastOrNull(), listState.isScrollInProgress)
        }
            .distinctUntilChanged()
            .collect(ScrollCollector(index, store, scroll))
    }

    // Load the rows at the edges of the viewport whenever the revision changes.
    LaunchedEffect(revision) {
        // The layout is read once when the revision changes, not observed over time.
        val items = listState.layoutInfo.visibleItemsInfo.map { it.index - bannerRows }.filter { it >= 0 }
        val first = items.firstOrNull() ?: return@LaunchedEffect
        val last = items.lastOrNull() ?: first
        // distinct stops a double load when one item fills the viewport. For example, first = last
        // = 5 gives one ensureLoaded call.
        for (rowIdx in listOf(first, last).distinct()) {
            val rowData = index.rows.getOrNull(rowIdx) ?: continue
            // Rows outside the index, or ids with no offset, are skipped rather than loaded.
            val storeIndex = index.offset(rowData.id) ?: continue
            store.ensureLoaded(storeIndex)
        }
    }

    // Scroll to a requested jump target, from the caller or the scrubber.
    LaunchedEffect(jumpTo, localJump) {
        // The caller's jumpTo wins over a scrubber jump. When both are null the effect does
        // nothing, which also covers the rerun that happens after localJump is cleared.
        val id = jumpTo ?: localJump ?: return@LaunchedEffect
        // willJump is called before scrollToItem, so GridScroll knows about the jump before the
        // list moves.
        scroll.willJump(id, index)
        scroll.jumpTargetRowIndex(id, index)?.let { listState.scrollToItem(it + bannerRows) }
        // Only a jump from the caller is acknowledged. localJump is cleared in both cases so the
        // same scrubber target can be picked again.
        if (jumpTo != null) onJumped()
        localJump = null
    }

    // The pinned label overlays the top edge.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // The banner is the first list item and has a fixed key, so it keeps its place while
            // the list scrolls.
            if (hasFailedPages) {
                item(key = "failed-banner") {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface)
                            .clickable { scope.launch { GridRetryFailedAction(store)() } }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Refresh, null, tint = MaterialTheme.colorScheme.primary)
                        Text(
                            "Couldn't load some photos — Retry",
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
            val rows = index.rows
            // Keying by row id keeps scroll position and item animation tied to rows when rows are
            // added or removed around them.
            // The row content is rebuilt for each page version, so a cell is recreated when its
            // page loads.
            val content = LibraryItemsContent(rows, pagesVersion, store, images, gridCellPx, onOpen)
            items(rows.size, key = ItemKeyMapper({ it.id }, rows)) { i ->
                key(pagesVersion) { content(this, i) }
            }
        }

        // The label is shown only when GridScroll allows it and a title exists for the current
        // position.
        val pinned = if (scroll.showsPinned) scroll.pinnedTitle(index) else null
        if (pinned != null) {
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background.copy(alpha = 0.92f)),
            ) { MonthHeader(pinned) }
        }

        // It is drawn after the list and the label so it sits on top. Choosing a year only sets
        // localJump, and the jump effect above does the scrolling.
        YearScrubber(
            index = index,
            scroll = scroll,
            visible = scrubberVisible,
            onRelease = { localJump = it },
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}

@Composable
internal fun MonthHeader(title: String) {
    // The same header is used for list rows and the pinned overlay, so the label lines up with the
    // headers it covers.
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 12.dp),
    )
}
