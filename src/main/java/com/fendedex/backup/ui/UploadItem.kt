/*
 * Describes one upload entry: source URI, filename and status, starting as ItemStatus.QUEUED.
 */
package com.fendedex.backup.ui

data class UploadItem(val uri: String, val filename: String, val status: ItemStatus = ItemStatus.QUEUED)
