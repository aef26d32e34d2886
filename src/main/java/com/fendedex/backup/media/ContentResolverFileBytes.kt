package com.fendedex.backup.media

import android.content.ContentResolver
import android.net.Uri
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class ContentResolverFileBytes(private val resolver: ContentResolver) : FileBytes {
    /**
     * A null stream from the resolver becomes an IllegalStateException carrying the URI.
     */
    override fun open(uri: String) = checkNotNull(resolver.openInputStream(Uri.parse(uri))) { "cannot open $uri" }

    // Streams okio's source straight to the sink, so the file is never held
    // in memory. contentLength() is the caller-supplied size.
    override fun requestBody(uri: String, mime: String, sizeBytes: Long): RequestBody =
        object : RequestBody() {
            override fun contentType(): MediaType? = mime.toMediaTypeOrNull()
            // A sizeBytes that disagrees with the streamed bytes makes the declared length wrong
            // for the request.
            override fun contentLength(): Long = sizeBytes
            override fun writeTo(sink: BufferedSink) {
                // Each write opens a fresh stream, so a repeated writeTo starts from the first
                // byte again.
                open(uri).use { sink.writeAll(it.source()) }
            }
        }
}
