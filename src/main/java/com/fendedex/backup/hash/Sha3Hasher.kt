package com.fendedex.backup.hash

import java.io.InputStream

// SHA3-256 digests via Keccak256, hex-encoded in lowercase with no 0x prefix.
object Sha3Hasher {
    // Read buffer size for streamed input.
    private const val BUFFER_BYTES = 64 * 1024

    fun hexOf(bytes: ByteArray): String {
        val keccak = Keccak256()
        keccak.update(bytes, 0, bytes.size)
        return keccak.digestHex()
    }

    /**
     * Reads until end of stream; the stream is not closed here, which stays the caller's job.
     */
    fun hexOf(input: InputStream): String {
        val keccak = Keccak256()
        val buffer = ByteArray(BUFFER_BYTES)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            keccak.update(buffer, 0, read)
        }
        return keccak.digestHex()
    }
}
