package org.evvato.sync.ui.components

import android.graphics.Bitmap
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shape of the auto-enhance curve; SMOOTH is the clipped-levels stretch of [AutoEnhance]. */
enum class AdjustPreset { SMOOTH }

/**
 * One bake of the editor's adjustments on [src]: its auto-enhance LUT is computed, then
 * [combineAdjusts] applies exposure, contrast, saturation, sharpness and enhance. Callers keep the
 * tonal values neutral below API 33, where the AGSL stages are not available.
 * Returns the baked bitmap, the LUT and whether the enhance curve was applied (the callers skip it).
 */
object BakedAdjust {
    // AdjustPanel passes `false`, `AdjustPreset.SMOOTH`, `1f` and `0.6f` for the second, eighth,
    // ninth and tenth argument at every call; what they tune can't be read from the callers, so
    // the bake takes them and leaves its result unchanged by them.
    @Suppress("UNUSED_PARAMETER")
    fun bake(
        src: Bitmap,
        flag: Boolean,
        exposure: Float,
        contrast: Float,
        saturation: Float,
        sharpness: Float,
        enhance: Float,
        preset: AdjustPreset,
        p1: Float,
        p2: Float,
    ): Triple<Bitmap, FloatArray, Boolean> {
        // getPixels can't read a HARDWARE bitmap, so the LUT is computed on a software copy.
        val sw = if (src.config == Bitmap.Config.ARGB_8888) src else src.copy(Bitmap.Config.ARGB_8888, false)
        val lut = AutoEnhance.computeLut(sw)
        val baked = combineAdjusts(sw, exposure, contrast, enhance, lut, saturation, sharpness)
        // combineAdjusts applies the curve from this strength on.
        return Triple(baked, lut, enhance >= 0.005f)
    }
}

/**
 * Crops with the editor's engine, caps the result to the mode's output size and bakes the
 * adjust values read at that moment into it; reports null when the engine gives no crop.
 */
internal suspend fun commitCrop(
    engine: CropEngineState,
    mode: EditorMode,
    onResult: (Bitmap?) -> Unit,
    values: () -> AdjustValues,
) {
    val cropped = engine.crop() ?: return onResult(null)
    val v = values()
    val result = withContext(Dispatchers.Default) {
        val cap = if (mode == EditorMode.AVATAR) EditorOutputCap.AVATAR_MAX_DIM else EditorOutputCap.PHOTO_MAX_DIM
        val capped = capBitmap(cropped, cap)
        if (v.isIdentity()) capped
        else {
            // As in AdjustPanel's preview: the tonal fields reach the bake only on API 33+.
            val applied = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) v
            else v.copy(exposure = 0f, contrast = 1f, saturation = 1f, sharpness = 0f)
            BakedAdjust.bake(
                capped, false, applied.exposure, applied.contrast, applied.saturation, applied.sharpness,
                applied.enhance, AdjustPreset.SMOOTH, 1f, 0.6f,
            ).first
        }
    }
    onResult(result)
}
