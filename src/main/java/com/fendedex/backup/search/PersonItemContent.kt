/*
 * Draws the person at the given index of the list as a 64 dp PersonCircle, and a click calls the
 * model's open with that person. An index outside the items list throws.
 */
package com.fendedex.backup.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.fendedex.backup.library.LibraryImages
import com.fendedex.backup.library.Person

/**
 * Item content for one person in the search home's people list: a 64 dp
 * circle that opens that person when clicked.
 */
class PersonItemContent(
    private val items: List<Person>,
    private val images: LibraryImages,
    private val model: SearchModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The person is read once and captured by the click lambda, so each circle opens its own
        // person.
        val person = items[index]
        PersonCircle(
            person = person,
            images = images,
            size = 64.dp,
            onClick = { model.open(person) }
        )
    }
}
