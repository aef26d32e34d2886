/*
 * Snapshot of an upload run's counts, flags, items and optional error message.
 */
package com.fendedex.backup.ui

/**
 * With every default, UploadState() has zero counts, no items, no error, and is neither running
 * nor done.
 */
data class UploadState(
    val total: Int = 0,
    val uploaded: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
    val running: Boolean = false,
    val done: Boolean = false,
    val items: List<UploadItem> = emptyList(),
    val lastError: String? = null,
)
