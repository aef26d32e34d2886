package com.fendedex.backup.media

import java.io.InputStream
import okhttp3.RequestBody

// Streaming access to a picked file's bytes, addressed by content URI.
interface FileBytes {
    /**
     * The caller owns the returned stream and must close it.
     */
    fun open(uri: String): InputStream

    // Builds an OkHttp body that streams the file from `uri` on write, instead
    // of buffering the whole file into a byte array in RAM first.
    // Implementations must be safe to write more than once (OkHttp may
    // retry a failed request).
    fun requestBody(uri: String, mime: String, sizeBytes: Long): RequestBody
}
