/*
 * Draws the Search tab from the model's state: SearchScreen collects that state and dispatches on
 * its route to the people grid, one person's screen or the search home. The home view puts every
 * section into one three-column lazy grid of stable-keyed items: the describe field, the search
 * status or result thumbnails, a horizontal people row and two-per-row year cards. User actions go
 * back to the model (edit, submit, clear, show all people, open a person) or out through onJump
 * and onOpen. Thumbnail and year-cover decode sizes come from the screen width and density, so
 * they are recomputed when either changes.
 */
package com.fendedex.backup.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items as lazyItems
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.fendedex.backup.library.FixedSequence
import com.fendedex.backup.library.LibraryFormatting
import com.fendedex.backup.library.LibraryImages
import com.fendedex.backup.library.MediaItem
import com.fendedex.backup.library.Person
import com.fendedex.backup.library.ThumbnailCell
import com.fendedex.backup.library.TimelineIndex
import com.fendedex.backup.library.TimelineStore
import kotlinx.coroutines.launch

/**
 * Fixed height of every year card; YearTile also converts it to pixels as the cover's decode
 * height.
 */
private val TILE_HEIGHT = 96.dp

/**
 * The Search tab: a describe field, its results, people and a year grid, or one of the people
 * screens, depending on the model's route.
 */
@Composable
fun SearchScreen(
    model: SearchModel,
    store: TimelineStore,                // observed for the section index the year tiles jump into
    images: LibraryImages,
    /** Tapping a year tile jumps the library to that year's first section. */
    onJump: (sectionId: String) -> Unit,
    /** Opening a result into the viewer: which sequence, at which position. */
    onOpen: (sequence: FixedSequence, index: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every new state recomposes this function and picks the route again.
    val state by model.state.collectAsState()

    // Loads people only when none are loaded yet.
    LaunchedEffect(model) {
        // The effect is keyed on the model, so it runs once per model instance each time this
        // screen enters composition, not on every state change.
        if (state.people.isEmpty()) model.loadPeople()
    }

    // Binding the route to r lets the Person branch smart-cast and read r.person.
    when (val r = state.route) {
        // Only the home route needs the store and onJump; the people grid gets neither open
        // callback.
        SearchModel.Route.People -> PeopleGridScreen(model, state, images, modifier)
        is SearchModel.Route.Person -> PersonScreen(model, r.person, state, images, onOpen, modifier)
        SearchModel.Route.Home -> SearchHome(model, state, store, images, onJump, onOpen, modifier)
    }
}

/**
 * Besides the passed-in model state, this also collects the store's index and the current result
 * sequence's items, so it recomposes when any of the three changes.
 */
@Composable
private fun SearchHome(
    model: SearchModel,
    state: SearchModel.State,
    store: TimelineStore,
    images: LibraryImages,
    onJump: (sectionId: String) -> Unit,
    onOpen: (FixedSequence, Int) -> Unit,
    modifier: Modifier,
) {
    // The search is launched in this scope, which is cancelled when SearchHome leaves composition.
    val scope = rememberCoroutineScope()
    // Observed reactively, so the year grid appears whenever the store publishes an index.
    val index = store.state.collectAsState().value.index

    // Computed once per width and density, then reused by every result cell.
    val cellPx = gridCellPx()
    val keyboard = LocalSoftwareKeyboardController.current

    // The matching items when the last search produced a result set; empty otherwise.
    val results = state.results
    // The safe cast gives null for Idle, Searching and Message, so the chain below falls back to
    // an empty list.
    val result = results as? SearchModel.Results.Items
    // The items are collected as state, so cells are added as the result sequence publishes more
    // of them.
    val matchItems = result?.sequence?.items?.collectAsState()?.value ?: emptyList()

    // One outer grid owns the vertical scroll: describe field, results, people, years. Full-width
    // items span all three columns; result cells take one each.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        fullWidth("describe") {
            // The search action hides the soft keyboard first; if no keyboard controller is
            // available the hide is skipped and the search still runs.
            DescribeField(
                query = state.query,
                onQueryChange = model::setQuery,
                onSearch = { keyboard?.hide(); scope.launch { model.search() } },
                onClear = model::clear,
            )
        }

        // Nothing searched yet draws nothing here; otherwise the search status, a message, or the
        // matching items.
        when (results) {
            // Idle adds no grid item at all, so the people and years sections sit directly under
            // the field.
            SearchModel.Results.Idle -> Unit
            SearchModel.Results.Searching -> fullWidth("searching") { SearchingContent() }
            is SearchModel.Results.Message ->
                fullWidth("message") { Message(results.text) }
            is SearchModel.Results.Items -> {
                // The heading is emitted before the cells, so it always lies above the first
                // result row.
                fullWidth("results-heading") { ResultsHeading() }
                // Opening a result pages through this result set's sequence.
                itemCells(matchItems, images, cellPx) { index -> onOpen(results.sequence, index) }
            }
        }

        // People: a heading with a button to the full people grid, then a horizontal row.
        // Omitted when no people are loaded.
        if (state.people.isNotEmpty()) {
            // Each full-width key is a fixed string, so these keys must stay distinct from the
            // media hashes used as result cell keys.
            fullWidth("people-heading") {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 20.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(SearchCopy.PEOPLE, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // The weighted spacer takes the free width and pushes the button to the row's
                    // end.
                    Spacer(Modifier.weight(1f))
                    // The button only calls model.openPeople; whatever it does to the state is
                    // what SearchScreen then renders.
                    TextButton(onClick = model::openPeople) { PeopleMoreLabel() }
                }
            }
            fullWidth("people-row") {
                // This nested row scrolls horizontally inside one full-width grid item, so it does
                // not compete with the grid's vertical scroll.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Keyed by personId, which must be unique within the list, as lazy layouts
                    // reject duplicate keys.
                    lazyItems(state.people, key = { it.personId }) { person ->
                        PersonCell(person, images, model::open)
                    }
                }
            }
        }

        // Index stays null until the store publishes one; a missing or empty year list leaves the
        // whole section out.
        val yearEntries = index?.years ?: emptyList()
        if (yearEntries.isNotEmpty()) {
            // The years heading uses a larger top padding to separate it from the section above.
            fullWidth("years-heading") {
                Heading(SearchCopy.YEARS, top = 20.dp)
            }

            // Two cards per row; a lone trailing card keeps its half-width slot because an empty
            // weighted Spacer fills the other half.
            yearEntries.chunked(2).forEachIndexed { rowIndex, rowEntries ->
                fullWidth("years-$rowIndex") {
                    // For example, five years chunk into rows of 2, 2 and 1 with keys years-0,
                    // years-1 and years-2; only the last row gets the filler spacer.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each tile has weight 1, so two tiles split the row's width evenly after
                        // the 8 dp gap.
                        rowEntries.forEach { entry ->
                            YearTile(entry, images, { onJump(entry.firstSectionId) },
                                modifier = Modifier.weight(1f))
                        }
                        if (rowEntries.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/** A grid item spanning the full row, so fields and headers sit above the image cells in the one grid. */
private fun LazyGridScope.fullWidth(
    key: String,
    content: @Composable () -> Unit,
) = item(key = key, span = { GridItemSpan(maxLineSpan) }) { content() }

/** A person in the people row: a 64 dp circle that opens that person. */
@Composable
private fun PersonCell(person: Person, images: LibraryImages, onOpen: (Person) -> Unit) {
    PersonCircle(person = person, images = images, size = 64.dp, onClick = { onOpen(person) })
}

/** A progress indicator while a search runs. */
@Composable
private fun SearchingContent() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** The heading above the result cells. */
@Composable
private fun ResultsHeading() = Heading(SearchCopy.RESULTS)

/** The label of the button that opens every person. */
@Composable
private fun PeopleMoreLabel() = Text(SearchCopy.SEE_ALL)

/** The media items as one grid cell each, keyed by hash; tapping a cell opens its position. */
fun LazyGridScope.itemCells(
    items: List<MediaItem>,
    images: LibraryImages,
    cellPx: Int,
    onOpen: (Int) -> Unit,
) {
    // Cells are keyed by hash, which must be unique; i is the item's position in the list, so
    // tapping the third cell calls onOpen(2), which the caller treats as a position in the result
    // sequence.
    items(items.size, key = { items[it].hash }) { i ->
        ThumbnailCell(items[i], images, cellPx, false, { onOpen(i) })
    }
}

/** The thumbnail cell size in px, derived from the screen width. */
@Composable
fun gridCellPx(): Int {
    // Reading density and configuration here makes the result update on rotation or a display-size
    // change.
    val density = LocalDensity.current
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // For example, a width of 400 dp at density 2 gives 800 px, which LibraryImages.gridCellPx
    // turns into the cell size; the fractional pixel part is dropped by toInt.
    return remember(screenWidthDp, density) {
        LibraryImages.gridCellPx(with(density) { screenWidthDp.dp.toPx() }.toInt())
    }
}

/**
 * Section title with 16 dp side insets; callers raise top, as the Years heading does with 20 dp.
 */
@Composable
fun Heading(text: String, top: Dp = 8.dp) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 16.dp, top = top, end = 16.dp, bottom = 4.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Full-width muted body text, used here for the model's result message.
 */
@Composable
fun Message(text: String, top: Dp = 8.dp) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = top, end = 16.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** The single-line search field; the keyboard's search action submits, the trailing button clears. */
@Composable
private fun DescribeField(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit,
) {
    // The transparent indicator colours remove the underline in every state, leaving only the
    // rounded filled shape; the test tag lets UI tests find the field.
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).testTag("DescribeField"),
        placeholder = { Text("Describe a photo") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // The clear button is only shown while the query has text, so clearing an empty
                // field is not possible.
                IconButton(onClick = onClear) { Icon(Icons.Default.Close, contentDescription = "Clear") }
            }
        },
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = TextFieldDefaults.colors(
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
}

/** One year card: cover photo full-bleed, a legibility scrim, the year and its count on the image. */
@Composable
private fun YearTile(year: TimelineIndex.Year, images: LibraryImages, onClick: () -> Unit,
                     modifier: Modifier = Modifier) {
    // The cover decodes at half the screen width and the tile's fixed height.
    val density = LocalDensity.current
    // For example, 96 dp at density 3 gives 288 px.
    val thumbHeightPx = with(density) { TILE_HEIGHT.toPx() }.toInt()
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Half the screen width is an upper bound on the card's width, which is also reduced by the
    // row's 32 dp of padding and the 8 dp gap; Crop fills any difference.
    val thumbWidthPx = with(density) { (screenWidthDp.dp / 2f).toPx() }.toInt()
    val description = if (year.id == LibraryFormatting.UNDATED_ID) year.title else "Year ${year.title}" // "undated" already reads as words
    // The same colour serves as background, loading placeholder and error image, so loading,
    // failed and empty covers look alike.
    val placeholderColor = MaterialTheme.colorScheme.surfaceVariant
    // Clipping comes before background and clickable, so both the fill and the touch ripple keep
    // the rounded corners.
    Box(
        modifier = modifier
            .height(TILE_HEIGHT)
            .clip(RoundedCornerShape(12.dp))
            .background(placeholderColor)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description },
    ) {
        // The cover request is built from the year's cover hash and the pixel sizes above, and is
        // loaded with the library's shared image loader.
        AsyncImage(
            model = images.coverRequest(year.coverHash, thumbWidthPx, thumbHeightPx),
            contentDescription = null,   // the year is named by the card's own text below
            imageLoader = images.loader,
            modifier = Modifier.fillMaxSize(),
            placeholder = ColorPainter(placeholderColor),
            error = ColorPainter(placeholderColor),     // a failed load keeps the placeholder color
            contentScale = ContentScale.Crop,
        )
        // Scrim over the lower half so the white labels stay legible.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
            0.5f to Color.Transparent,
            1f to Color.Black.copy(alpha = 0.55f),
        )))

        // The year's title sits on the scrim at the bottom-left corner.
        Text(
            text = year.title,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
        )
        // The count sits at the bottom-right corner and is grouped with the default locale's
        // separator, for example 12345 becomes "12,345" in an English locale.
        Text(
            text = "%,d".format(year.count),   // %,d = thousands separator
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
        )
    }
}
