/*
 * Renders the people side of search: a three-column grid of every face cluster as avatars, and a
 * single person's photos as a square grid. Both composables take a SearchModel.State snapshot from
 * the caller and start a load through the model from a LaunchedEffect when their part of that
 * state is still null. While it is null they show a spinner; empty or failed results become
 * dimmed, centred text through Centered and Dim. Tapping an avatar calls model.open with that
 * person, and tapping a photo passes the sequence and index to onOpen.
 */
package com.fendedex.backup.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.fendedex.backup.library.FixedSequence
import com.fendedex.backup.library.LibraryImages
import com.fendedex.backup.library.Person

/** People query – every face cluster as a circular avatar. Tapping one opens the person's
 *  photos. */
@Composable
internal fun PeopleGridScreen(
    model: SearchModel,
    state: SearchModel.State,
    images: LibraryImages,
    modifier: Modifier,
) {
    // Keyed on model, so this runs once per model instance, not on every recomposition. The null
    // check reads the state from that first composition, so people that are already loaded are not
    // fetched again.
    LaunchedEffect(model) { if (state.allPeople == null) model.loadAllPeople() }
    val people = state.allPeople
    when {
        people == null -> Centered(modifier) { CircularProgressIndicator() }
        // An empty list stands for both "no clusters" and a failed load, and allPeopleFailed picks
        // which message appears.
        people.isEmpty() -> Centered(modifier) {
            Text(
                text = if (state.allPeopleFailed) SearchCopy.UNAVAILABLE else SearchCopy.NO_PEOPLE,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        else -> LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying on personId keeps each avatar's composition attached to its person when the
            // list changes. Lazy grids reject duplicate keys, so ids must be unique.
            items(people, key = { it.personId }) { person ->
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                    PersonCircle(person, images, size = 88.dp, onClick = { model.open(person) })
                }
            }
        }
    }
}

/** A named person's photos in the same square grid as a search hit. */
@Composable
internal fun PersonScreen(
    model: SearchModel,
    person: Person,
    state: SearchModel.State,
    images: LibraryImages,
    onOpen: (FixedSequence, Int) -> Unit,
    modifier: Modifier,
) {
    // Keyed on personId, so opening another person restarts the effect. Loading starts only from
    // null, because Loading, Empty, Failed and Items all mean a request was already made.
    LaunchedEffect(person.personId) { if (state.personPhotos == null) model.loadPersonPhotos() }
    when (val photos = state.personPhotos) {
        null, SearchModel.PersonPhotos.Loading -> Centered(modifier) { CircularProgressIndicator() }
        SearchModel.PersonPhotos.Empty -> Centered(modifier) { Dim(SearchCopy.NO_PERSON_PHOTOS) }
        SearchModel.PersonPhotos.Failed -> Centered(modifier) { Dim(SearchCopy.UNAVAILABLE) }
        is SearchModel.PersonPhotos.Items -> {
            // Collecting the sequence's items recomposes the grid whenever that list changes, so
            // the cells and the capped footer's count stay current.
            val items = photos.sequence.items.collectAsState().value
            // The cell size in pixels is computed once here and shared by every cell that
            // itemCells emits.
            val cellPx = gridCellPx()
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                itemCells(items, images, cellPx) { index -> onOpen(photos.sequence, index) }
                // A capped result adds one footer spanning maxLineSpan, the full three columns,
                // that states how many photos are shown. For example, with 300 loaded items it
                // shows showingFirst(300).
                if (photos.capped) {
                    item(key = "capped", span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            text = SearchCopy.showingFirst(items.size),
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Centered(modifier: Modifier, content: @Composable () -> Unit) {
    // The content is centred horizontally but pinned 40dp below the top, not centred vertically.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(top = 40.dp),
        contentAlignment = Alignment.TopCenter,
    ) { content() }
}

/**
 * Muted message text, padded by 16dp, used here for the empty and failed person results.
 */
@Composable
internal fun Dim(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}
