/*
 * Wraps the store's load call as a suspending callable action.
 */
package com.fendedex.backup.library

/** Loads the library through [TimelineStore.load]. */
internal class LibraryLoadAction(private val store: TimelineStore) {
    suspend operator fun invoke() = store.load()
}
