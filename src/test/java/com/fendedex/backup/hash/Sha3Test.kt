/*
 * Checks Sha3Hasher against fixed digests and against the JDK's SHA3-256 at block edges, for both
 * byte arrays and streams, and checks that Keccak256 refuses input once its digest is taken.
 */
package com.fendedex.backup.hash

import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class Sha3Test {
    private fun reference(bytes: ByteArray) =
        MessageDigest.getInstance("SHA3-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun knownVectors() {
        // Fixed digests for empty input and for a three-byte ASCII string.
        assertEquals("a7ffc6f8bf1ed76651c14756a061d662f580ff4de43b49fa82d80a4b80f8434a", Sha3Hasher.hexOf(ByteArray(0)))
        assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532", Sha3Hasher.hexOf("abc".toByteArray()))
    }

    @Test
    fun blockEdgesAndStreamsMatchTheReference() {
        // 135 bytes put the domain and final padding bits in one byte; 136 fill a whole block.
        for (size in listOf(135, 136, 137, 272, 70_000)) {
            // A deterministic byte pattern that keeps changing, so a wrong block boundary changes
            // the digest.
            val bytes = ByteArray(size) { (it * 31 + 7).toByte() }
            assertEquals("size $size", reference(bytes), Sha3Hasher.hexOf(bytes))
            // The stream path must give the same digest as the byte-array path.
            assertEquals("stream of $size", reference(bytes), Sha3Hasher.hexOf(bytes.inputStream()))
        }
    }

    @Test
    fun aFinishedDigestTakesNoMoreInput() {
        val keccak = Keccak256()
        keccak.digestHex()
        // update after digestHex throws IllegalStateException instead of hashing more data into a
        // finished state.
        assertThrows(IllegalStateException::class.java) { keccak.update(ByteArray(1), 0, 1) }
    }
}
