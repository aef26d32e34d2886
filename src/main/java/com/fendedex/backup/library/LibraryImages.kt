/*
 * Builds one Coil image loader and the requests the Library screen gives it, for grid cells, face
 * avatars and album covers. The loader fetches blob URLs from LibraryApi through the shared OkHttp
 * client and keeps results in a disk cache plus Coil's memory cache. Each request sets its own
 * memory-cache key, and these keys include the decode size. cached() rebuilds the grid-cell key
 * format, so it finds only bitmaps that an earlier request() for the same hash, variant and size
 * has loaded. purge() empties both caches.
 */
package com.fendedex.backup.library

import android.content.Context
import android.graphics.Bitmap
import coil3.BitmapImage
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.disk.directory
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.ImageRequest
import coil3.request.transformations
import coil3.size.Precision
import com.fendedex.backup.search.FaceCropTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Coil loader for the Library screen:
 * - network fetches go through the shared [OkHttpClient];
 * - decoded images are kept in a disk cache under the app's cache directory.
 */
class LibraryImages(
    context: Context,
    http: OkHttpClient,
    private val api: LibraryApi,
) {
    /**
     * Requests are built on the application context rather than on the passed context, which may
     * be an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * The call factory returns the same client every time, so all image fetches share that
     * client's configuration.
     */
    val loader: ImageLoader = ImageLoader.Builder(context)
        .components { add(OkHttpNetworkFetcherFactory(callFactory = { http })) }
        .diskCache {
            // Holds at most DISK_CACHE_BYTES in a folder under the app's cache directory, and Coil
            // evicts least recently used entries once that cap is reached.
            DiskCache.Builder()
                .directory(context.cacheDir.resolve(CACHE_DIR))
                .maxSizeBytes(DISK_CACHE_BYTES)
                .build()
        }
        .build()

    /** Builds a request for [hash] at the decode size the caller's cell needs — `sizePx` keys the
     *  memory cache, so different sizes of the same blob are cached separately. */
    fun request(hash: String, variant: BlobVariant, sizePx: Int): ImageRequest =
        ImageRequest.Builder(appContext)
            .data(api.blobUrl(hash, variant))
            .size(sizePx)
            .precision(Precision.INEXACT)
            .memoryCacheKey(key(hash, variant, sizePx))
            .build()

    /**
     * A face avatar for [person]: the cluster's sample photo, cropped to the detected face box.
     * The source is the 1024 px thumbnail, decoded at [FACE_SOURCE_PX].
     */
    fun faceRequest(person: Person, sidePx: Int): ImageRequest =
        ImageRequest.Builder(appContext)
            .data(api.blobUrl(person.samplePhotoHash, BlobVariant.THUMB_1024))
            .size(FACE_SOURCE_PX)
            .precision(Precision.INEXACT)
            .transformations(FaceCropTransformation(person.sampleBox, sidePx))
            // Keyed on the sample photo, the face box and the avatar side.
            .memoryCacheKey("face/${person.samplePhotoHash}/${person.sampleBox.joinToString(",")}/$sidePx")
            .build()

    /**
     * A request for [hash]'s 1024 px thumbnail at the album cover's size (each side at least 1 px).
     */
    fun coverRequest(hash: String, widthPx: Int, heightPx: Int): ImageRequest =
        ImageRequest.Builder(appContext)
            .data(api.blobUrl(hash, BlobVariant.THUMB_1024))
            .size(Math.max(1, widthPx), Math.max(1, heightPx))
            .precision(Precision.INEXACT)
            .memoryCacheKey("cover/$hash/${widthPx}x$heightPx")
            .build()

    /** The decoded bitmap for [hash] at [sizePx] if it's already in memory, else null. */
    fun cached(hash: String, variant: BlobVariant, sizePx: Int): Bitmap? {
        // The lookup returns null if the loader has no memory cache, if the key is missing, or if
        // the cached image is not a BitmapImage.
        val image = loader.memoryCache?.get(MemoryCache.Key(key(hash, variant, sizePx)))?.image
            as? BitmapImage ?: return null
        return image.bitmap
    }

    /** Forgets every cached image, in memory and on disk. */
    suspend fun purge() {
        loader.memoryCache?.clear()
        // Disk clearing deletes files, so it runs on the IO dispatcher, and the memory cache is
        // cleared first.
        withContext(Dispatchers.IO) { loader.diskCache?.clear() }
    }

    /**
     * Because the size is part of the key, 360 and 720 px decodes of the same blob are kept as
     * separate entries.
     */
    private fun key(hash: String, variant: BlobVariant, sizePx: Int): String =
        "$hash/${variant.raw}/$sizePx"

    /**
     * For example, gridCellPx(1080) gives 360, while a width of 2 gives 0, which is raised to 1.
     */
    companion object {
        /** Pixel size to decode grid cells at: a third of the screen width, floor 1. */
        fun gridCellPx(screenWidthPx: Int): Int = Math.max(1, screenWidthPx / 3)

        /** The face request's source decode size. */
        const val FACE_SOURCE_PX = 1024

        const val CACHE_DIR = "library-images"
        /**
         * 500 × 1024 × 1024 = 524,288,000 bytes.
         */
        const val DISK_CACHE_BYTES = 500L * 1024 * 1024
    }
}
