package com.fendedex.backup.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.fendedex.backup.media.PickedFile
import com.fendedex.backup.media.pickedFileFromCursorRow

/**
 * Returns the click action that opens the system's multi-item photo and video picker. The picked
 * items are read through the ContentResolver and handed to [onPicked]; a cancelled picker hands
 * on nothing.
 */
@Composable
fun rememberPhotoPicker(onPicked: (List<PickedFile>) -> Unit): () -> Unit {
    val context = LocalContext.current
    // Reads each picked item's metadata from its cursor row.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        val resolver = context.contentResolver
        // Items whose query returns no cursor or an empty cursor are dropped, so picked can be
        // shorter than the selection.
        val picked = uris.mapNotNull { uri ->
            resolver.query(uri, null, null, null, null)?.use { c ->
                if (!c.moveToFirst()) return@use null
                // A resolver with no MIME type for the uri yields the generic binary type.
                pickedFileFromCursorRow(uri.toString(), c, resolver.getType(uri) ?: "application/octet-stream")
            }
        }
        // A cancelled picker returns an empty list, which starts no upload.
        if (picked.isNotEmpty()) onPicked(picked)
    }
    return { picker.launch(PickVisualMediaRequest()) }
}
