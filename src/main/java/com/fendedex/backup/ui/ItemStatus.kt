package com.fendedex.backup.ui

/** Per-item processing status. */
enum class ItemStatus { QUEUED, HASHING, UPLOADING, DONE, DUPLICATE, FAILED }
