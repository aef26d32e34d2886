/*
 * Exposes the store's retry of failed loads as a suspending callable.
 */
package com.fendedex.backup.library

/** Retries the thumbnails that failed to load. */
internal class GridRetryFailedAction(private val store: TimelineStore) {
    suspend operator fun invoke() = store.retryFailed()
}
