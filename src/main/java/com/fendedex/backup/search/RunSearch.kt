/*
 * Suspending wrapper around the model's search, so it needs a coroutine.
 */
package com.fendedex.backup.search

suspend fun runSearch(model: SearchModel) {
    model.search()
}
