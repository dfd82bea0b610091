/*
 * Downscales the source via capBitmap with a limit of 384, makes sure it is a software ARGB_8888
 * bitmap, and builds the auto-enhance LUT from it. It returns both, or null on any failure.
 */
package org.evvato.sync.ui.components

import android.graphics.Bitmap

/** 在 default dispatcher 里算一次的产物：降采样后的 ARGB_8888 bitmap 及其 LUT。 */
private fun computeAdjustResult(src: Bitmap): Pair<Bitmap, FloatArray>? = try {
    val capped = capBitmap(src, 384)
    val sw = if (capped.config == Bitmap.Config.HARDWARE)
        capped.copy(Bitmap.Config.ARGB_8888, false)
    else if (capped.config != Bitmap.Config.ARGB_8888) capped.copy(Bitmap.Config.ARGB_8888, false)
    else capped
    val l = AutoEnhance.computeLut(sw)
    sw to l
} catch (e: Throwable) {
    // 任何失败都返回 null，由调用方降级
    null
}
