/*
 * Renders a decorative background of two sparse hexagon-grid layers into a quarter-resolution
 * bitmap, blurs it, and passes it down the composition tree with the full screen size in pixels.
 * BlurredHexProvider reads the screen size and theme colours, calls renderAndBlur only when those
 * values change, and publishes the results through three composition locals. renderAndBlur draws
 * each layer with drawHexLayer, where deterministicHash picks which cells appear. It then runs
 * boxBlur and recycles the unblurred source.
 */
package org.evvato.sync.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.PhantomTheme
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Each dimension is scaled by a quarter, so the bitmap has 1/16 of the pixels. For example, a 1080
 * px wide screen gives a 270 px wide bitmap.
 */
private const val BITMAP_SCALE = 0.25f
private const val BLUR_RADIUS = 3

/**
 * Stays null when the screen reports a zero width or height, because no bitmap is rendered then.
 */
val LocalBlurredHex = compositionLocalOf<ImageBitmap?> { null }
val LocalFullWidth = compositionLocalOf { 0f }
val LocalFullHeight = compositionLocalOf { 0f }

@Composable
fun BlurredHexProvider(content: @Composable () -> Unit) {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }

    val screenW = screenWidthPx.toInt()
    val screenH = screenHeightPx.toInt()

    val bg = MaterialTheme.colorScheme.background
    val phantom = PhantomTheme.colors
    // Darker backgrounds (luminance below 0.5) get alpha 0.15 and lighter ones get 0.1.
    val alphaFactor = if (bg.luminance() < 0.5f) 0.15f else 0.1f
    val hexLargeColor = phantom.bubbleMineBottom.copy(alpha = alphaFactor).toArgb()
    val hexSmallColor = phantom.bubbleTheirsBottom.copy(alpha = alphaFactor).toArgb()

    // The keys are the pixel size and the packed ARGB colours. A resize or a colour change
    // rebuilds the bitmap, while identical values reuse the cached one.
    val renderedBitmap = remember(screenW, screenH, hexLargeColor, hexSmallColor) {
        if (screenW > 0 && screenH > 0) {
            renderAndBlur(screenW, screenH, hexLargeColor, hexSmallColor)
        } else null
    }

    CompositionLocalProvider(
        LocalBlurredHex provides renderedBitmap,
        LocalFullWidth provides screenWidthPx,
        LocalFullHeight provides screenHeightPx,
    ) {
        content()
    }
}

private fun renderAndBlur(
    fullW: Int,
    fullH: Int,
    hexLargeColor: Int,
    hexSmallColor: Int,
): ImageBitmap {
    // Without coerceAtLeast(1), a tiny size such as fullW = 3 would truncate to 0, and
    // createBitmap rejects a zero dimension.
    val w = (fullW * BITMAP_SCALE).toInt().coerceAtLeast(1)
    val h = (fullH * BITMAP_SCALE).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    val refWidth = fullW.toFloat()
    // For example, fullW = 1080 gives densityScale 1.08, so the large hex radius is 75 × 1.08 ×
    // 0.25 = 20.25 bitmap pixels.
    val densityScale = refWidth / 1000f // sizes are relative to a 1000px-wide screen

    val largeHexRadius = 75f * densityScale * BITMAP_SCALE
    val largeStroke = 3f * densityScale * BITMAP_SCALE
    // The two layers use different seeds (5084 and 5085), so their cell selections differ. The
    // small layer also draws dots at its vertices.
    drawHexLayer(canvas, w, h, largeHexRadius, largeStroke, 0.22f, 5084, hexLargeColor, false, 0f)

    val smallHexRadius = 50f * densityScale * BITMAP_SCALE
    val smallStroke = 2f * densityScale * BITMAP_SCALE
    val dotRadius = 5f * densityScale * BITMAP_SCALE
    drawHexLayer(canvas, w, h, smallHexRadius, smallStroke, 0.18f, 5085, hexSmallColor, true, dotRadius)

    val blurred = boxBlur(bitmap, BLUR_RADIUS)
    // boxBlur writes into a new bitmap, so the source is no longer needed here.
    bitmap.recycle()

    return blurred.asImageBitmap()
}

/**
 * Draws hexagonal grid directly onto Android Canvas.
 * Spacing uses pointy-top hexagon neighbor distance: `hexWidth = radius * sqrt(3)`.
 */
private fun drawHexLayer(
    canvas: Canvas,
    w: Int,
    h: Int,
    radius: Float,
    stroke: Float,
    fraction: Float,
    seed: Int,
    color: Int,
    drawDots: Boolean,
    dotRadius: Float,
) {
    val paint = Paint().apply {
        this.color = color
        this.strokeWidth = stroke
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    val dotPaint = if (drawDots) Paint().apply {
        this.color = color
        style = Paint.Style.FILL
        isAntiAlias = true
    } else null

    val hexWidth = radius * 1.7320508f // sqrt(3)
    val hexHeight = radius * 2f
    val colSpacing = hexWidth
    val rowSpacing = hexHeight * 0.75f

    // The loops start at -1 and add 3 extra columns and rows, which keeps hexagons that are only
    // partly on screen drawn at every edge.
    val cols = (w / colSpacing).toInt() + 3
    val rows = (h / rowSpacing).toInt() + 3

    val path = Path()

    for (row in -1..rows) {
        // Odd rows shift by half a column to interlock. Kotlin's -1 % 2 is -1, so row -1 is
        // shifted too.
        val xOffset = if (row % 2 != 0) colSpacing / 2f else 0f
        for (col in -1..cols) {
            val hash = deterministicHash(col, row, seed)
            // A cell is kept when hash % 1000 ≤ (1000 × fraction). With fraction 0.22 the limit is
            // 220, so 221 of 1000 hash residues pass.
            if (hash % 1000 > (1000 * fraction).toInt()) continue

            val cx = col * colSpacing + xOffset
            val cy = row * rowSpacing

            path.reset()
            for (i in 0 until 6) {
                // The angle starts at -π/2, which puts the first vertex straight above the centre
                // (y grows downward), then steps 60° per vertex.
                val angle = (i * (Math.PI / 3.0) - Math.PI / 2.0).toFloat()
                val px = cx + radius * cos(angle)
                val py = cy + radius * sin(angle)
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                
                if (drawDots && dotPaint != null) {
                    // Vertices shared by neighbouring drawn hexagons receive a dot from each of
                    // them.
                    canvas.drawCircle(px, py, dotRadius, dotPaint)
                }
            }
            path.close()
            canvas.drawPath(path, paint)
        }
    }
}

/**
 * The result depends only on its inputs, so the same cells appear on every render. Integer
 * multiplication wraps on overflow, and the final mask clears the sign bit so hash % 1000 stays
 * within 0..999.
 */
private fun deterministicHash(col: Int, row: Int, seed: Int): Int {
    var x = col
    var y = row
    var s = seed
    x = x * 73856093 xor (y * 19349663) xor (s * 83492791)
    x = (x xor (x ushr 16)) * 0x45d9f3b
    x = x xor (x ushr 16)
    return x and 0x7fffffff
}

/**
 * This is a separable box blur: a horizontal pass into temp, then a vertical pass into result,
 * each averaging 2 × radius + 1 clamped samples. Alpha is averaged plainly, while colour is
 * weighted by alpha. With radius 3, one opaque pixel among six transparent ones gives alpha 255 /
 * 7 = 36 and keeps that pixel's full colour.
 */
private fun boxBlur(source: Bitmap, radius: Int): Bitmap {
    val w = source.width
    val h = source.height
    val pixels = IntArray(w * h)
    source.getPixels(pixels, 0, w, 0, 0, w, h)

    // Horizontal pass
    val temp = IntArray(w * h)
    for (y in 0 until h) {
        for (x in 0 until w) {
            var ra = 0
            var rr = 0
            var rg = 0
            var rb = 0
            var c = 0
            for (dx in -radius..radius) {
                val nx = (x + dx).coerceIn(0, w - 1)
                val p = pixels[y * w + nx]
                val a = p ushr 24
                ra += a
                rr += ((p shr 16) and 0xFF) * a
                rg += ((p shr 8) and 0xFF) * a
                rb += (p and 0xFF) * a
                c++
            }
            // If every sample is transparent, ra is 0. Clamping the divisor to 1 then yields
            // colour 0 instead of a division by zero.
            val d = ra.coerceAtLeast(1)
            temp[y * w + x] = ((ra / c) shl 24) or ((rr / d) shl 16) or ((rg / d) shl 8) or (rb / d)
        }
    }

    // Vertical pass
    val result = IntArray(w * h)
    for (y in 0 until h) {
        for (x in 0 until w) {
            var ra = 0
            var rr = 0
            var rg = 0
            var rb = 0
            var c = 0
            for (dy in -radius..radius) {
                val ny = (y + dy).coerceIn(0, h - 1)
                val p = temp[ny * w + x]
                val a = p ushr 24
                ra += a
                rr += ((p shr 16) and 0xFF) * a
                rg += ((p shr 8) and 0xFF) * a
                rb += (p and 0xFF) * a
                c++
            }
            val d = ra.coerceAtLeast(1)
            result[y * w + x] = ((ra / c) shl 24) or ((rr / d) shl 16) or ((rg / d) shl 8) or (rb / d)
        }
    }

    val output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    output.setPixels(result, 0, w, 0, 0, w, h)
    return output
}
