/*
 * Computes a 256-bit digest incrementally. update copies input into a rate-sized block and absorbs
 * it into the state each time the block fills, and digestHex pads the partial block, absorbs it
 * once more and reads the hex digest from the first four state lanes. The state, block and fill
 * count carry over between calls, so each instance hashes exactly one message; after digestHex,
 * both methods fail their check.
 */
package com.fendedex.backup.hash

// Keccak-f[1600] sponge with a 136-byte rate and the SHA-3 domain padding
// (0x06), producing a 256-bit digest as lowercase hex.
class Keccak256 {
    /**
     * Twenty-five 64-bit lanes, where lane x + 5*y sits at index x + 5*y, as the theta column sums
     * show.
     */
    private val state = LongArray(25)
    private val block = ByteArray(RATE)
    /**
     * Number of bytes buffered in block; it is below RATE between calls because a full block is
     * absorbed and reset at once.
     */
    private var blockLen = 0
    private var finished = false

    fun update(input: ByteArray, offset: Int, len: Int) {
        check(!finished) { "digest already finalized" }
        var pos = offset
        val end = offset + len
        while (pos < end) {
            // Takes only what fills the block: with blockLen 100 and 500 bytes left, it takes 36,
            // absorbs, then continues with the remaining 464.
            val take = minOf(RATE - blockLen, end - pos)
            System.arraycopy(input, pos, block, blockLen, take)
            blockLen += take
            pos += take
            if (blockLen == RATE) {
                absorb()
                blockLen = 0
            }
        }
    }

    fun digestHex(): String {
        check(!finished) { "digest already finalized" }
        finished = true
        // pad10*1 with domain byte 0x06
        block.fill(0, blockLen, RATE)
        // With 135 bytes pending, blockLen is RATE - 1, so 0x06 and the 0x80 land in the same byte
        // and combine to 0x86, which is why the 0x80 is ORed in rather than assigned.
        block[blockLen] = 0x06
        block[RATE - 1] = (block[RATE - 1].toInt() or 0x80).toByte()
        // This absorb runs even when blockLen is 0, so the message always gets a padding block.
        absorb()

        val out = StringBuilder(64)
        for (i in 0 until 4) { // 256 bits == first 4 lanes, little-endian bytes
            var lane = state[i]
            for (b in 0 until 8) {
                // Lowest byte first, so lane bits 0-7 give the first two hex digits.
                val byte = (lane and 0xFF).toInt()
                out.append(HEX[byte ushr 4])
                out.append(HEX[byte and 0x0F])
                lane = lane ushr 8
            }
        }
        return out.toString()
    }

    private fun absorb() {
        // Packs 17 lanes little-endian: block[i*8] is shifted in last, so it ends up as the lane's
        // lowest byte.
        for (i in 0 until RATE / 8) {
            var lane = 0L
            for (b in 7 downTo 0) {
                lane = (lane shl 8) or (block[i * 8 + b].toLong() and 0xFF)
            }
            state[i] = state[i] xor lane
        }
        permute()
    }

    private fun permute() {
        val c = LongArray(5)
        for (round in 0 until 24) {
            // theta
            for (i in 0 until 5) {
                c[i] = state[i] xor state[i + 5] xor state[i + 10] xor state[i + 15] xor state[i + 20]
            }
            for (i in 0 until 5) {
                val d = c[(i + 4) % 5] xor rotl(c[(i + 1) % 5], 1)
                var j = i
                while (j < 25) {
                    state[j] = state[j] xor d
                    j += 5
                }
            }
            // rho + pi
            var last = state[1]
            for (i in 0 until 24) {
                val target = PI[i]
                val tmp = state[target]
                state[target] = rotl(last, RHO[i])
                last = tmp
            }
            // chi
            var row = 0
            while (row < 25) {
                // Copies the row first because each new lane reads two neighbours that would
                // otherwise already be overwritten.
                for (i in 0 until 5) c[i] = state[row + i]
                for (i in 0 until 5) {
                    state[row + i] = c[i] xor (c[(i + 1) % 5].inv() and c[(i + 2) % 5])
                }
                row += 5
            }
            // iota
            state[0] = state[0] xor RC[round]
        }
    }

    /**
     * Callers pass n from 1 to 62, so both shift counts stay between 1 and 63.
     */
    private fun rotl(x: Long, n: Int): Long = (x shl n) or (x ushr (64 - n))

    private companion object {
        // Must be a multiple of 8, since absorb reads RATE / 8 whole lanes.
        const val RATE = 136
        private val HEX = "0123456789abcdef".toCharArray()

        private val PI = intArrayOf(
            10, 7, 11, 17, 18, 3, 5, 16, 8, 21, 24, 4,
            15, 23, 19, 13, 12, 2, 20, 14, 22, 9, 6, 1
        )
        private val RHO = intArrayOf(
            1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 2, 14,
            27, 41, 56, 8, 25, 43, 62, 18, 39, 61, 20, 44
        )
        // One constant per round, XORed into lane 0; negative literals are constants with the top
        // bit set.
        private val RC = longArrayOf(
            0x0000000000000001L, 0x0000000000008082L, -0x7FFFFFFFFFFF7F76L,
            -0x7FFFFFFF7FFF8000L, 0x000000000000808BL, 0x0000000080000001L,
            -0x7FFFFFFF7FFF7F7FL, -0x7FFFFFFFFFFF7FF7L, 0x000000000000008AL,
            0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
            0x000000008000808BL, -0x7FFFFFFFFFFFFF75L, -0x7FFFFFFFFFFF7F77L,
            -0x7FFFFFFFFFFF7FFDL, -0x7FFFFFFFFFFF7FFEL, -0x7FFFFFFFFFFFFF80L,
            0x000000000000800AL, -0x7FFFFFFF7FFFFFF6L, -0x7FFFFFFF7FFF7F7FL,
            -0x7FFFFFFFFFFF7F80L, 0x0000000080000001L, -0x7FFFFFFF7FFF7FF8L
        )
    }
}
