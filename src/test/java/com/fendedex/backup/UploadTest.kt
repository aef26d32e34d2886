/*
 * Tests uploads through the photo picker: new files are hashed and sent, a file already on the
 * server counts as a duplicate, the summary counts each outcome, and the library refreshes to show
 * the new items. An empty file counts as a failure and adds nothing to the backend.
 */
package com.fendedex.backup

import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest : AppHost() {
    /**
     * Hex SHA3-256 from the JDK, in the same form as the backend's hash list.
     */
    private fun sha3(file: File) =
        MessageDigest.getInstance("SHA3-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    @Test
    fun uploadsPickedFilesSkipsDuplicatesAndShowsThem() {
        signIn()
        val seed = File("stubs/seed/dog.png").readBytes()
        // One extra byte makes each file differ from the seed, so neither counts as a duplicate,
        // while the unchanged seed file does.
        val first = temp.newFile("first.png").apply { writeBytes(seed + 1) }
        val second = temp.newFile("second.png").apply { writeBytes(seed + 2) }
        phone.tap("Add photos")
        phone.pick(listOf(first, second, File("stubs/seed/beach.png")))
        expect("Uploaded 2, already backed up 1, failed 0.")
        assertTrue(backend.hashes().containsAll(listOf(sha3(first), sha3(second))))

        phone.tap("Continue")
        // The library refreshes every 2 s until the new count shows; the undated items are last.
        phone.scroll(10f)
        // Screen entries after the "Undated" header that are photo cells, taken until the first
        // entry that isn't one.
        val undatedRow = { phone.screen().dropWhile { it != "Undated" }.drop(1).takeWhile { it.startsWith("(Photo") } }
        // Allows up to 30 s for the repeated refreshes to bring in the new items.
        assertTrue(phone.screen().toString(), phone.waitFor(30_000) { undatedRow().size == 3 })
    }

    @Test
    fun emptyFileCountsAsFailed() {
        signIn()
        phone.tap("Add photos")
        phone.pick(listOf(temp.newFile("empty.png")))
        expect("Uploaded 0, already backed up 0, failed 1.")
        // A zero-byte file is rejected for its size before any upload.
        expect("Last failure — empty.png: non-positive sizeBytes for empty.png")
        // Nothing was added: the backend still holds 9 items.
        assertEquals(9, backend.hashes().size)
    }
}
