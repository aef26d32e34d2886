/*
 * Computes a square pixel window around a normalized face box, working only on doubles and
 * returning integer origin and side in a Square.
 */
package com.fendedex.backup.search

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Pure face-crop geometry with no Android types. */
internal object FaceCrop {

    /**
     * A square window around a normalized face box `[x, y, w, h]`, enlarged by [margin]
     * of the face size on each side and clamped to the source bounds. A box that does not
     * have four values, or has a non-positive width or height, falls back to a centered square.
     */
    fun square(
        box: List<Double>,
        width: Int,
        height: Int,
        margin: Double = 0.25,
    ): Square {
        val w = width.toDouble()
        val h = height.toDouble()
        val full = min(w, h)
        if (box.size != 4 || box[2] <= 0.0 || box[3] <= 0.0) {
            return Square(((w - full) / 2).roundToInt(), ((h - full) / 2).roundToInt(), full.roundToInt())
        }
        val bw = box[2] * w
        val bh = box[3] * h
        // Example: a 1000x800 image with box [0.4, 0.3, 0.1, 0.2] gives bw 100, bh 160, side 160 *
        // 1.5 = 240, capped at full 800.
        val side = min(max(bw, bh) * (1.0 + 2.0 * margin), full)
        val cx = box[0] * w + bw / 2.0
        val cy = box[1] * h + bh / 2.0
        // Because side never exceeds full, w - side is never negative, so the clamp range stays
        // valid.
        val x = (cx - side / 2.0).coerceIn(0.0, w - side)
        val y = (cy - side / 2.0).coerceIn(0.0, h - side)
        return Square(x.roundToInt(), y.roundToInt(), side.roundToInt())
    }
}
