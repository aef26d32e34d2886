package com.fendedex.backup.media

import android.database.Cursor
import android.provider.OpenableColumns

// Maps a cursor row to a PickedFile; missing name falls back to "photo.jpg",
// missing size to 0.
fun pickedFileFromCursorRow(uri: String, cursor: Cursor, mime: String): PickedFile {
    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
    // A present but null DISPLAY_NAME value also falls back to "photo.jpg".
    val filename = if (nameIndex >= 0) cursor.getString(nameIndex) else null
    // A SIZE column holding null reads as 0 through getLong on typical cursors.
    val size = if (sizeIndex >= 0) cursor.getLong(sizeIndex) else 0L
    return PickedFile(
        uri = uri,
        filename = filename ?: "photo.jpg",
        mime = mime,
        sizeBytes = size,
        creationDate = null,
    )
}
