package org.evvato.sync.ui.components

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Auto-enhance as a per-channel transfer curve: the LUT holds 3 × 256 outputs in 0..1 (red, green,
 * blue), each channel's levels stretched so its darkest and brightest 0.5 % clip to the ends.
 */
object AutoEnhance {
    fun computeLut(src: Bitmap): FloatArray {
        val px = IntArray(src.width * src.height).also { src.getPixels(it, 0, src.width, 0, 0, src.width, src.height) }
        val hist = Array(3) { IntArray(256) }
        for (p in px) { hist[0][Color.red(p)]++; hist[1][Color.green(p)]++; hist[2][Color.blue(p)]++ }
        val clip = px.size / 200
        val lut = FloatArray(3 * 256)
        for (c in 0..2) {
            var lo = 0; var acc = 0
            while (lo < 255 && acc + hist[c][lo] <= clip) acc += hist[c][lo++]
            var hi = 255; acc = 0
            while (hi > lo && acc + hist[c][hi] <= clip) acc += hist[c][hi--]
            val span = (hi - lo).coerceAtLeast(1).toFloat()
            for (v in 0..255) lut[c * 256 + v] = ((v - lo) / span).coerceIn(0f, 1f)
        }
        return lut
    }

    /** Blends each pixel towards its curve value by [strength] (0 leaves it, 1 applies it fully); alpha is kept. */
    fun applyLut(src: Bitmap, lut: FloatArray, strength: Float): Bitmap {
        val w = src.width; val h = src.height
        val px = IntArray(w * h).also { src.getPixels(it, 0, w, 0, 0, w, h) }
        fun ch(c: Int, v: Int) = (v + (lut[c * 256 + v] * 255f - v) * strength).toInt().coerceIn(0, 255)
        for (i in px.indices) {
            val p = px[i]
            px[i] = Color.argb(Color.alpha(p), ch(0, Color.red(p)), ch(1, Color.green(p)), ch(2, Color.blue(p)))
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }
}
