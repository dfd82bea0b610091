package org.evvato.sync.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.ColorSpace
import android.graphics.HardwareRenderer
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.hardware.HardwareBuffer
import android.media.ImageReader
import kotlin.math.pow

// Exposure and contrast are per-channel (independent of luminance). The AGSL
// implementations must match these.
fun applyExposureF(input: Float, exposure: Float): Float {
    // Near-zero exposure is treated as identity, matching the 0.005 threshold in combineAdjusts
    // and the shader.
    if (kotlin.math.abs(exposure) < 0.005f) return input
    val mag = exposure * 1.045f
    // Positive exposure raises the power above 1 and brightens; negative exposure uses its
    // reciprocal and darkens. For example, exposure 0.5 gives p = 1.5225, so input 0.5 maps to
    // about 0.651.
    val p = if (mag >= 0f) 1f + mag else 1f / (1f - mag)
    val v = 1f - (1f - input).pow(p)
    return v.coerceIn(0f, 1f)
}

/**
 * For example, contrast 2 maps 0.75 to 1.0 and 0.25 to 0.0; contrast 1 leaves the value unchanged.
 */
fun applyContrastF(input: Float, contrast: Float): Float =
    ((input - 0.5f) * contrast + 0.5f).coerceIn(0f, 1f)

/**
 * Applies exposure, contrast, saturation and sharpness via Android Runtime
 * Shader Effects (AGSL), then the auto-enhance curve. Each shader stage runs
 * offscreen on the GPU using a `RenderNode` → `HardwareRenderer` →
 * `HardwareBuffer` → `Bitmap.wrapHardwareBuffer` pipeline and is copied back
 * into an ARGB_8888 bitmap before the next stage.
 *
 * `enhanceLut` is a per-channel transfer curve applied via
 * [AutoEnhance.applyLut].
 *
 * @param src       input bitmap (any config; ideally ARGB_8888)
 * @param enhanceLut null → skip enhance stage
 */
fun combineAdjusts(
    src: Bitmap,
    exposure: Float,
    contrast: Float,
    enhance: Float,
    enhanceLut: FloatArray? = null,
    saturation: Float = 1f,
    sharpness: Float = 0f,
): Bitmap {
    val needsExposure = kotlin.math.abs(exposure) > 0.005f
    val needsContrast = kotlin.math.abs(contrast - 1f) > 0.005f
    // Enhance is skipped when either the strength is below threshold or no curve is supplied, so
    // the later enhanceLut!! cannot fail.
    val needsEnhance = enhance >= 0.005f && enhanceLut != null
    val needsSaturation = kotlin.math.abs(saturation - 1f) > 0.005f
    val needsSharpness = sharpness > 0.005f

    if (!needsExposure && !needsContrast && !needsEnhance && !needsSaturation && !needsSharpness) {
        // Even the no-op path returns a fresh copy, so the caller can recycle the result without
        // affecting src; a null config falls back to ARGB_8888.
        return src.copy(src.config ?: Bitmap.Config.ARGB_8888, false)
    }

    // Walk the chain. `current` starts as `src` (we never allocate for it);
    // each stage swaps it to a fresh output. Cleanup of intermediate
    // buffers is handled by `swap`.
    var current: Bitmap = src
    // Guards against recycling the caller's bitmap: only outputs created here are recycled when
    // replaced, and src itself is never freed.
    var currentIsSrc = true
    fun swap(next: Bitmap) {
        if (!currentIsSrc) current.recycle()
        current = next
        currentIsSrc = false
    }

    if (needsExposure) {
        swap(renderShader(current) {
            RuntimeShader(EXPOSURE_AGSL).apply {
                // The shader lambda runs inside renderShader before swap, so it samples the
                // previous stage's output.
                setInputShader("inputImage", BitmapShader(current, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
                setFloatUniform("exposure", exposure)
            }
        })
    }
    if (needsContrast) {
        swap(renderShader(current) {
            RuntimeShader(CONTRAST_AGSL).apply {
                setInputShader("inputImage", BitmapShader(current, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
                setFloatUniform("contrast", contrast)
            }
        })
    }
    if (needsSaturation) {
        swap(renderShader(current) {
            RuntimeShader(SATURATION_AGSL).apply {
                setInputShader("inputImage", BitmapShader(current, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
                setFloatUniform("saturation", saturation)
            }
        })
    }
    if (needsSharpness) {
        // The size is captured as floats for the imageSize uniform, which clamps neighbour samples
        // at the edges.
        val w = current.width.toFloat()
        val h = current.height.toFloat()
        swap(renderShader(current) {
            RuntimeShader(SHARPNESS_AGSL).apply {
                setInputShader("inputImage", BitmapShader(current, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
                setFloatUniform("sharpness", sharpness)
                setFloatUniform("imageSize", w, h)
            }
        })
    }
    // Enhance runs last, on the already exposed, contrasted, saturated and sharpened pixels, so
    // its curve sees the adjusted values rather than the source.
    if (needsEnhance) {
        swap(AutoEnhance.applyLut(current, enhanceLut!!, enhance))
    }
    return current
}

private inline fun renderShader(src: Bitmap, makeShader: () -> RuntimeShader): Bitmap {
    val w = src.width
    val h = src.height

    val node = RenderNode("agsl-pass")
    node.setPosition(0, 0, w, h)
    val recCanvas = node.beginRecording()
    val paint = Paint().apply { this.shader = makeShader() }
    recCanvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
    node.endRecording()

    // The GPU sampled and color output usages allow the frame to be rendered into the buffer and
    // then wrapped as a Bitmap.
    val reader = ImageReader.newInstance(
        w, h,
        PixelFormat.RGBA_8888,
        1,
        HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT,
    )
    val renderer = HardwareRenderer()
    renderer.setSurface(reader.surface)
    renderer.setContentRoot(node)
    // Waiting for present makes the frame available before acquireNextImage; the reader holds one
    // image, so exactly one draw is made per reader.
    renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()

    val image: android.media.Image = reader.acquireNextImage()
    val hb = image.hardwareBuffer
        ?: error("HardwareBuffer unavailable for AGSL output")
    // The output is tagged as sRGB; the copy below turns it into a mutable-config software bitmap
    // for the next stage or the caller.
    val wrapped = Bitmap.wrapHardwareBuffer(hb, ColorSpace.get(ColorSpace.Named.SRGB))
        ?: error("wrapHardwareBuffer returned null")
    // The copy is taken before the hardware bitmap, buffer, image and reader are released, because
    // the wrapped bitmap is backed by the reader's buffer.
    val out = wrapped.copy(Bitmap.Config.ARGB_8888, false)
    wrapped.recycle()
    hb.close()
    image.close()
    reader.close()
    renderer.destroy()
    node.discardDisplayList()
    return out
}

/**
 * The shader repeats applyExposureF per channel, leaving alpha untouched; any change to one must
 * also be made in the other.
 */
private const val EXPOSURE_AGSL = """uniform shader inputImage;
uniform float exposure;
half4 main(float2 coord) {
    half4 c = inputImage.eval(coord);
    if (abs(exposure) > 0.005) {
        float mag = exposure * 1.045;
        float p = (mag >= 0.0) ? (1.0 + mag) : (1.0 / (1.0 - mag));
        c.r = half(1.0 - pow(1.0 - c.r, p));
        c.g = half(1.0 - pow(1.0 - c.g, p));
        c.b = half(1.0 - pow(1.0 - c.b, p));
    }
    return c;
}"""

/**
 * This is the same formula as applyContrastF, applied only to RGB.
 */
private const val CONTRAST_AGSL = """uniform shader inputImage;
uniform float contrast;
half4 main(float2 coord) {
    half4 c = inputImage.eval(coord);
    c.rgb = clamp((c.rgb - 0.5) * contrast + 0.5, 0.0, 1.0);
    return c;
}"""

// Linear luminance interpolation: mix(grey, color, sat). At sat=0 output is
// fully grey; at sat=1 the pixel is unchanged; at sat>1 it's pushed away
// from grey (more saturated). Uses Rec.601 luma coefficients.
private const val SATURATION_AGSL = """uniform shader inputImage;
uniform float saturation;
half4 main(float2 coord) {
    half4 c = inputImage.eval(coord);
    half lum = dot(c.rgb, half3(0.299, 0.587, 0.114));
    c.rgb = mix(half3(lum), c.rgb, half(saturation));
    return c;
}"""

// 4-neighbour Laplacian sharpening: c + sharpness * (4c - sum(neighbours)).
// imageSize is in source pixels (not displayed unit) — coord is in input
// image coords because RenderNode draws the bitmap at 1:1 with no transform.
private const val SHARPNESS_AGSL = """uniform shader inputImage;
uniform float sharpness;
uniform float2 imageSize;
half4 main(float2 coord) {
    // Clamp neighbour samples to image bounds. Without this, edges sample
    // outside the input domain and BitmapShader.CLAMP repeats the boundary
    // pixel — visible halos around the rectangle. Clamp explicitly here
    // because RuntimeShader CLAMP-tile semantics differ slightly between
    // SkSL/AGSL versions.
    float2 cl = clamp(coord + float2(-1.0, 0.0), float2(0.0), imageSize - float2(1.0));
    float2 cr = clamp(coord + float2( 1.0, 0.0), float2(0.0), imageSize - float2(1.0));
    float2 ct = clamp(coord + float2( 0.0,-1.0), float2(0.0), imageSize - float2(1.0));
    float2 cb = clamp(coord + float2( 0.0, 1.0), float2(0.0), imageSize - float2(1.0));
    half4 c = inputImage.eval(coord);
    half4 l = inputImage.eval(cl);
    half4 r = inputImage.eval(cr);
    half4 t = inputImage.eval(ct);
    half4 b = inputImage.eval(cb);
    half k = half(sharpness);
    c.rgb = clamp(c.rgb * (1.0 + 4.0 * k) - (l.rgb + r.rgb + t.rgb + b.rgb) * k, 0.0, 1.0);
    return c;
}"""
