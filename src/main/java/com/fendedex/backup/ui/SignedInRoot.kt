/*
 * Composes the signed-in screen: a scaffold with a top bar and a bottom navigation bar that
 * switches between the library and search screens, with the media viewer and the upload run drawn
 * over it and the account sheet composed after it. Tab, viewer target, upload count and sheet
 * visibility use rememberSaveable keyed to the session token, so they survive configuration
 * changes but reset when the token changes. Scroll requests and the account lookup use remember
 * keyed to the session. A viewer is opened by storing the saved form of a ViewerTarget, which is
 * restored and then resolved against the store and the search results on every composition.
 */
package com.fendedex.backup.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect

import com.fendedex.backup.SignedInSession
import com.fendedex.backup.library.FixedSequence
import com.fendedex.backup.library.GridScroll
import com.fendedex.backup.library.LibraryScreen
import com.fendedex.backup.library.TimelineStore
import com.fendedex.backup.net.ApiException
import com.fendedex.backup.search.SearchCopy
import com.fendedex.backup.search.SearchModel
import com.fendedex.backup.search.SearchScreen
import com.fendedex.backup.viewer.MediaViewerScreen

import kotlinx.coroutines.launch

/** Marks an empty saved slot. */
private const val NONE = -1

/** How long the timeline may sit after its last load before an app resume re-reads it. */
private const val STALE_AFTER_MS = 5 * 60_000L

/**
 * The signed-in shell: the Library and Search tabs, with the media viewer and the upload run laid
 * over them, and the account sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignedInRoot(
    session: SignedInSession,
    uploadVm: UploadViewModel,
    onSignOut: () -> Unit,
    onUnauthorized: () -> Unit,
) {
    val store = session.store
    val search = session.search
    // requireNotNull throws IllegalArgumentException with this message when the session has no
    // image loader, so composition fails instead of showing screens without images.
    val images = requireNotNull(session.images) { "SignedInRoot needs an image loader" }
    val scope = rememberCoroutineScope()

    // Scroll state for the grid, renewed with each session.
    val grid = remember(session) { GridScroll() }

    // The tab is kept as an Int ordinal so it can be saved, and the next line maps it back through
    // Tab.entries.
    var tabRaw by rememberSaveable(session.token) { mutableIntStateOf(Tab.LIBRARY.ordinal) }
    val tab = Tab.entries[tabRaw]
    // LazyListState.Saver keeps the first visible item and its offset, so the list position
    // survives configuration changes for the same token.
    val listState = rememberSaveable(session.token, saver = LazyListState.Saver) {
        LazyListState()
    }

    // Saved across configuration changes, keyed to the session's token.
    var viewerSaved by rememberSaveable(session.token) { mutableStateOf(ViewerTarget.NONE) }
    // Holds the timeline count expected after an upload, or NONE when no upload run is shown.
    var expectedCount by rememberSaveable(session.token) { mutableIntStateOf(NONE) }
    var showAccount by rememberSaveable(session.token) { mutableStateOf(false) }

    val searchState by search.state.collectAsState()

    // Per-session state: the section the library should scroll to, and the account sheet's lookup.
    var scrollToSection by remember(session) { mutableStateOf<String?>(null) }
    var account by remember(session) { mutableStateOf<String?>(null) }
    var accountFailed by remember(session) { mutableStateOf(false) }
    var accountRetry by remember(session) { mutableIntStateOf(0) }

    // A null result means no viewer is open; the back handler checks for this, and the resume
    // refresh makes the same check on viewerSaved.
    val viewing = ViewerTarget.restore(viewerSaved)
    // Non-null only while an upload run is shown. The value is the expected count that is later
    // passed to refreshUntil.
    val uploading = expectedCount.takeIf { it != NONE }

    fun openFromLibrary(target: ViewerTarget) {
        viewerSaved = ViewerTarget.save(target)
    }

    fun openFromSearch(sequence: FixedSequence, index: Int) {
        // When sourceOf returns null for this sequence and search state, the tap opens nothing.
        ViewerTarget.sourceOf(sequence, search.state.value)?.let { source ->
            viewerSaved = ViewerTarget.save(ViewerTarget(source, index))
        }
    }

    // Switches to the library and scrolls it to the given section.
    fun openInLibrary(section: String) {
        tabRaw = Tab.LIBRARY.ordinal
        scrollToSection = section
    }

    // On the search tab, back steps back through search and then returns to the library.
    BackHandler(enabled = tab == Tab.SEARCH && viewing == null && uploading == null && !showAccount) {
        // When search.back() returns false, search had no step left to undo, so back leaves the
        // search tab.
        if (!search.back()) tabRaw = Tab.LIBRARY.ordinal
    }

    // For example, with 120 items in the store and 3 files picked, the upload run waits for a
    // count of 123.
    val addPhotos = rememberPhotoPicker { picked ->
        // The count the timeline should reach once the picked files are in.
        expectedCount = store.count + picked.size
        // Setting expectedCount first shows the upload run screen while the upload starts.
        uploadVm.upload(picked)
    }

    // Load the timeline once per session if nothing has loaded yet.
    LaunchedEffect(session) {
        // Only the Idle phase starts a load, so a timeline that is loading, loaded or failed is
        // left as it is.
        if (store.state.value.phase == TimelineStore.Phase.Idle) store.load()
    }

    // On resume, refresh a timeline last loaded more than STALE_AFTER_MS ago, unless the viewer
    // is open.
    LifecycleResumeEffect(session) {
        // A null timestamp means nothing has loaded yet, so there is no refresh. For example, a
        // load 6 minutes before resume gives 360000 ms, which exceeds 300000 ms and triggers a
        // refresh. The block is kept from the first composition, so it reads the viewer's state
        // itself rather than that composition's viewing.
        val last = store.state.value.lastLoadedAtMs
        if (ViewerTarget.restore(viewerSaved) == null && last != null &&
            System.currentTimeMillis() - last > STALE_AFTER_MS
        ) {
            scope.launch { store.refresh() }
        }
        // The effect block must end with onPauseOrDispose, and there is nothing to undo on pause.
        onPauseOrDispose { }
    }

    // Reruns when the sheet opens or when onRetry increments accountRetry. An email that has
    // already loaded is not fetched again.
    LaunchedEffect(showAccount, accountRetry) {
        if (showAccount && account == null) {
            // The failure flag is cleared before each attempt so the sheet does not show an old
            // error while the retry runs.
            accountFailed = false
            try {
                account = session.api.accountEmail()
            } catch (e: ApiException) {
                // A 401 hands control to onUnauthorized. Any other ApiException marks the lookup
                // failed so the sheet can offer a retry.
                if (e.code == 401) onUnauthorized() else accountFailed = true
            }
        }
    }

    // On the search tab the title follows the route: the tab title at Home, "People" for the
    // people list, and the person's name, or "Person" when it is null.
    val title = if (tab == Tab.LIBRARY) Tab.LIBRARY.title else when (val route = searchState.route) {
        SearchModel.Route.Home -> tab.title
        SearchModel.Route.People -> SearchCopy.PEOPLE
        is SearchModel.Route.Person -> route.person.name ?: SearchCopy.PERSON_FALLBACK
    }

    // The Box lets the viewer and the upload run screen, composed after the Scaffold, draw on top
    // of it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title) },
                    actions = {
                        IconButton(onClick = addPhotos) { Icon(Icons.Filled.Add, "Add photos") }
                        IconButton(onClick = { showAccount = true }) {
                            Icon(Icons.Filled.Person, "Account")
                        }
                    },
                )
            },
            bottomBar = {
                NavigationBar {
                    NavigationBarItem(
                        selected = tab == Tab.LIBRARY,
                        onClick = {
                            if (tab == Tab.LIBRARY) {
                                // Tapping Library while already on it asks for the first section,
                                // which scrolls to the top. A missing index or an empty section
                                // list gives null, so nothing scrolls.
                                scrollToSection = store.state.value.index?.sections?.firstOrNull()?.id
                            }
                            tabRaw = Tab.LIBRARY.ordinal
                        },
                        icon = { Icon(Icons.Outlined.PhotoLibrary, null) },
                        label = { Text("Library") },
                    )
                    NavigationBarItem(
                        selected = tab == Tab.SEARCH,
                        onClick = { tabRaw = Tab.SEARCH.ordinal },
                        icon = { Icon(Icons.Outlined.Search, null) },
                        label = { Text("Search") },
                    )
                }
            },
        ) { padding ->
            when (tab) {
                // onJumped clears the request so a later tap for the same section fires
                // again.
                Tab.LIBRARY -> LibraryScreen(
                    store = store,
                    images = images,
                    scroll = grid,
                    jumpTo = scrollToSection,
                    onJumped = { scrollToSection = null },
                    onOpen = { openFromLibrary(ViewerTarget(ViewerSource.LIBRARY, it)) },
                    modifier = Modifier.padding(padding),
                    listState = listState,
                )
                // Picking a section in search goes through openInLibrary, which switches tabs and
                // sets the scroll target.
                Tab.SEARCH -> SearchScreen(
                    model = search,
                    store = store,
                    images = images,
                    onJump = ::openInLibrary,
                    onOpen = ::openFromSearch,
                    modifier = Modifier.padding(padding),
                )
            }
        }

        // A viewer key that no longer resolves is cleared.
        viewing?.let { target ->
            val live = target.resolve(store, searchState)
            // A target can stop resolving when the store or the search results change. The state
            // is cleared in an effect rather than being written during composition.
            if (live == null) {
                LaunchedEffect(target) { viewerSaved = ViewerTarget.NONE }
            } else {
                // The viewer opens at the saved index within the resolved timeline.
                MediaViewerScreen(
                    sequence = live,
                    startIndex = target.index,
                    images = images,
                    api = session.api,
                    token = session.token,
                    onClose = { viewerSaved = ViewerTarget.NONE },
                    onUnauthorized = onUnauthorized,
                )
            }
        }
        // Dismissing the run hides it first. The refresh then runs in the composable's coroutine
        // scope, so it continues after the screen closes.
        uploading?.let { expected ->
            UploadRunScreen(uploadVm, onDone = {
                expectedCount = NONE
                // Refresh until the timeline holds the expected count.
                scope.launch { store.refreshUntil(expected) }
            })
        }
    }

    // Sign out closes the sheet before calling onSignOut.
    if (showAccount) {
        AccountSheet(
            email = account,
            failed = accountFailed,
            onRetry = { accountRetry++ },
            onSignOut = { showAccount = false; onSignOut() },
            onDismiss = { showAccount = false },
        )
    }
}

/**
 * The account sheet: the signed-in e-mail (a progress indicator while it is null), the failure
 * line with Retry when the lookup failed, and Sign out. Dismissing the sheet calls [onDismiss].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AccountSheet(
    email: String?,
    failed: Boolean,
    onRetry: () -> Unit,
    onSignOut: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Account", style = MaterialTheme.typography.titleMedium)
            when {
                failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Couldn't load your account.",
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = onRetry) { Text("Retry") }
                }
                email != null -> Text(email)
                else -> CircularProgressIndicator()
            }
            Button(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
        }
    }
}
