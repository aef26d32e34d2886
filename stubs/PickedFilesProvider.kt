/*
 * Stand-in for the phone's content provider behind the system photo picker: serves files of this
 * machine as content URIs with their display name, size, type and bytes. Phone registers it and
 * hands its URIs to the app as the picker's answer.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection

class PickedFilesProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    private fun file(uri: Uri): File? = files[uri.lastPathSegment?.toIntOrNull()]

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        val file = file(uri) ?: return null
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any>(file.name, file.length()))
        }
    }

    override fun getType(uri: Uri): String? = file(uri)?.let { URLConnection.guessContentTypeFromName(it.name) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        file(uri)?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY) }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0

    companion object {
        const val AUTHORITY = "stubs.pickedfiles"
        private val files = HashMap<Int, File>()

        /** The content URI under which [file] is served. */
        fun uriFor(file: File): Uri {
            val id = files.size
            files[id] = file
            return Uri.parse("content://$AUTHORITY/$id")
        }
    }
}
