/*
 * Sets a Compose state flag around a suspending store refresh, so anything reading that state sees
 * true while the refresh runs.
 */
package com.fendedex.backup.library

import androidx.compose.runtime.MutableState

/**
 * Runs [TimelineStore.refresh] while [refreshing] is set to true.
 *
 * The flag is reset in a `finally`, so it is cleared even when the
 * refresh throws.
 */
internal suspend fun refreshLibrary(
    store: TimelineStore,
    refreshing: MutableState<Boolean>,
) {
    refreshing.value = true
    try {
        store.refresh()
    } finally {
        refreshing.value = false
    }
}
