/*
 * Coil transformation that cuts the face square out of a decoded bitmap and scales it to a fixed
 * square side.
 */
package com.fendedex.backup.search

import android.graphics.Bitmap
import coil3.size.Size
import coil3.transform.Transformation
import kotlin.math.max
import kotlin.math.min

/**
 * Crops a bitmap to the face square around [box] and scales it to [sidePx].
 */
class FaceCropTransformation(
    private val box: List<Double>,
    private val sidePx: Int,
) : Transformation() {

    /**
     * Every box value and the side are in the key, so different crops of one image are cached
     * apart.
     */
    override val cacheKey: String = "face/${box.joinToString(",")}/$sidePx"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val square = FaceCrop.square(box, input.width, input.height)
        // Keeps rounding from pushing the square past the bitmap edge, with at least one pixel.
        val side = square.side.coerceIn(1, min(input.width - square.x, input.height - square.y))
        val crop = Bitmap.createBitmap(input, square.x, square.y, side, side)
        val target = max(1, sidePx)
        if (crop.width == target) return crop
        val scaled = Bitmap.createScaledBitmap(crop, target, target, /* filter = */ true)
        // Recycles only the intermediate crop, never the input or the returned bitmap.
        if (crop !== input && scaled !== crop) crop.recycle()
        return scaled
    }
}
