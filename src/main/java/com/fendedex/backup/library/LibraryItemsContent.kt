/*
 * Renders one lazy-list item chosen by index. Header rows show a month title. Photo rows lay out
 * one thumbnail cell per offset, each read from the store and flagged when its load failed.
 * Tapping a cell passes that offset to onOpen.
 */
package com.fendedex.backup.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Item content for the library list: a month header, or a row of up to three
 *  thumbnails. */
internal class LibraryItemsContent(
    private val items: List<TimelineIndex.Row>,
    val pagesVersion: Int,
    private val store: TimelineStore,
    private val images: LibraryImages,
    private val cellPx: Int,
    private val onOpen: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index comes from the lazy list and must fall within items.
        val row = items[i]
        when (val kind = row.kind) {
            is TimelineIndex.RowKind.Header -> MonthHeader(kind.title)
            is TimelineIndex.RowKind.Photos -> Row(
                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cells share the row by equal weight, so a cell's width depends only on how many
                // weighted children the row has, less the 2dp gaps.
                kind.offsets.forEach { offset ->
                    val item = store.item(offset)
                    ThumbnailCell(item, images, cellPx, store.didFailToLoad(offset),
                        onClick = { onOpen(offset) }, modifier = Modifier.weight(1f))
                }
                // Empty spacers pad a partial row so its cells keep the same
                // width as in a full row of three.
                repeat(TimelineIndex.COLUMNS - kind.offsets.count()) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
