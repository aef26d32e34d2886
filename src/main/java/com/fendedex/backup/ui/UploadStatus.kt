package com.fendedex.backup.ui

/** Maximum number of files processed at the same time. */
internal const val MAX_IN_FLIGHT = 4

/** Human-readable label for an [ItemStatus]. */
fun statusLabel(status: ItemStatus): String = when (status) {
    ItemStatus.QUEUED -> "Queued"
    ItemStatus.HASHING -> "Hashing…"
    ItemStatus.UPLOADING -> "Uploading…"
    ItemStatus.DONE -> "Done"
    ItemStatus.DUPLICATE -> "Duplicate"
    ItemStatus.FAILED -> "Failed"
}

/** Replace the UploadItem whose uri matches with an updated status. */
internal fun UploadState.withItemStatus(uri: String, status: ItemStatus): UploadState =
    copy(items = items.map { if (it.uri == uri) it.copy(status = status) else it })
