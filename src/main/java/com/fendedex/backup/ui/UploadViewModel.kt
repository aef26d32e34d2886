package com.fendedex.backup.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendedex.backup.hash.Sha3Hasher
import com.fendedex.backup.media.FileBytes
import com.fendedex.backup.media.PickedFile
import com.fendedex.backup.net.ApiException
import com.fendedex.backup.net.UploadApi
import com.fendedex.backup.net.UploadTicket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Orchestrates the upload flow for each picked file, several files at once:
 *
 *   hash (Sha3Hasher) -> requestUpload -> [putBytes from a fresh stream] ->
 *   confirmUpload
 *
 * The hash pass and the upload pass each open their own stream of the file.
 * [FileBytes.requestBody] wraps the content URI in a [okhttp3.RequestBody]
 * that is read as it uploads, with its length given by `sizeBytes`.
 */
class UploadViewModel(
    private val uploadApi: UploadApi,
    private val fileBytes: FileBytes,
    /** Dispatcher used for reading and hashing files. */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    private val _state = MutableStateFlow(UploadState())
    val state: StateFlow<UploadState> = _state.asStateFlow()

    fun upload(files: List<PickedFile>) {
        _state.value = UploadState(
            total = files.size,
            running = true,
            items = files.map { UploadItem(it.uri, it.filename) },
        )

        viewModelScope.launch {
            // At most MAX_IN_FLIGHT files are processed at the same time.
            val sem = Semaphore(MAX_IN_FLIGHT)

            val jobs = files.map { file ->
                async {
                    sem.withPermit {
                        try {
                            uploadOne(file)
                        } catch (e: CancellationException) {
                            throw e // never swallow cancellation
                        } catch (e: Exception) {
                            _state.update {
                                it.copy(failed = it.failed + 1, lastError = "${file.filename}: ${e.message ?: e.javaClass.simpleName}")
                                    .withItemStatus(file.uri, ItemStatus.FAILED)
                            }
                        }
                    }
                }
            }

            jobs.awaitAll()
            _state.update { it.copy(running = false, done = true) }
        }
    }

    @Throws(ApiException::class)
    private suspend fun uploadOne(file: PickedFile) {
        // Refuse files without a known positive size.
        check(file.sizeBytes > 0) { "non-positive sizeBytes for ${file.filename}" }

        // Hash pass: the stream is closed once it has been hashed.
        _state.update { it.withItemStatus(file.uri, ItemStatus.HASHING) }
        val hash = withContext(ioDispatcher) {
            fileBytes.open(file.uri).use { stream -> Sha3Hasher.hexOf(stream) }
        }

        // Ask to upload.
        _state.update { it.withItemStatus(file.uri, ItemStatus.UPLOADING) }
        val ticket = uploadApi.requestUpload(
            sha3 = hash,
            filename = file.filename,
            sizeBytes = file.sizeBytes,
            mime = file.mime,
            creationDate = file.creationDate,
        )

        when (ticket) {
            is UploadTicket.Duplicate -> {
                // The server already has this file; no bytes are sent.
                _state.update {
                    it.copy(skipped = it.skipped + 1)
                        .withItemStatus(file.uri, ItemStatus.DUPLICATE)
                }
                return
            }
            is UploadTicket.Ready -> {
                // Upload pass: the request body streams the file from its own fresh read.
                val body = fileBytes.requestBody(file.uri, file.mime, file.sizeBytes)
                uploadApi.putBytes(ticket.uploadUrl, body, file.mime, ticket.ssec)
            }
        }

        // Confirm the finished upload with the server.
        uploadApi.confirmUpload(
            sha3 = hash,
            filename = file.filename,
            sizeBytes = file.sizeBytes,
            mime = file.mime,
            creationDate = file.creationDate,
        )

        _state.update {
            it.copy(uploaded = it.uploaded + 1)
                .withItemStatus(file.uri, ItemStatus.DONE)
        }
    }
}
