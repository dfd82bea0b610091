/*
 * Computes one preview bitmap from the current adjustment values on the Default dispatcher and
 * publishes it to previewState. lutState is read once before switching threads, so the whole
 * computation uses one LUT snapshot.
 */
package org.evvato.sync.ui.components

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 把当前调节值算成一次预览 bitmap：支持 AGSL → 单 pass 全链（曝光/对比/增强/饱和/锐化）；
 *  不支持 AGSL → 只应用自动增强 LUT。失败时退回原图。*/
private suspend fun applyPreview(
    values: AdjustValues,
    lutState: MutableState<FloatArray?>,
    t: Bitmap,
    supportsAgsl: Boolean,
    previewState: MutableState<Bitmap?>,
) {
    val currentLut = lutState.value
    val next = withContext(Dispatchers.Default) {
        try {
            when {
                // Identity values skip all work and publish the source bitmap itself.
                values.isIdentity() -> t
                supportsAgsl -> combineAdjusts(
                    t,
                    values.exposure,
                    values.contrast,
                    values.enhance,
                    currentLut,
                    values.saturation,
                    values.sharpness,
                )
                else -> {
                    // The 0.005 threshold treats near-zero enhance as off, so tiny slider values
                    // don't run the LUT.
                    if (values.enhance > 0.005f && currentLut != null) {
                        AutoEnhance.applyLut(t, currentLut, values.enhance)
                    } else t
                }
            }
        } catch (e: Throwable) {
            Log.w("AdjustPanel", "preview compute failed", e)
            t
        }
    }
    // Written after withContext returns, so the state is set on the caller's context.
    previewState.value = next
}
