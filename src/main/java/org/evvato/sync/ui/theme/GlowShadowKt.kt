/*
 * Paints a colored rounded rectangle behind the content on every draw pass, blurring its edges
 * when the radius is positive, to make a glow or drop shadow. Nothing clips it, so blur, spread
 * and offset can reach past the composable's bounds.
 */
@file:JvmName("GlowShadowKt")

package org.evvato.sync.ui.theme

import android.graphics.BlurMaskFilter
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Draw a soft glow/shadow as a rounded rect behind this composable.
 *
 * @param color Shadow color.
 * @param blurRadius Blur radius; no blur when zero.
 * @param cornerRadius Corner radius for shadow shape.
 * @param offsetX Horizontal offset.
 * @param offsetY Vertical offset.
 * @param spread Expands/contracts the shadow shape.
 */
fun Modifier.glowShadow(
    color: Color,
    blurRadius: Dp = 16.dp,
    cornerRadius: Dp = 0.dp,
    offsetX: Dp = 0.dp,
    offsetY: Dp = 0.dp,
    spread: Dp = 0.dp,
): Modifier = this.drawBehind {
    // Dp values are converted to pixels with the current density at draw time.
    val blurPx = blurRadius.toPx()
    val cornerPx = cornerRadius.toPx()
    val dx = offsetX.toPx()
    val dy = offsetY.toPx()
    val spreadPx = spread.toPx()

    drawContext.canvas.let { canvas ->
        val paint = Paint().apply {
            // The blur is set as a mask filter on the underlying Android paint.
            asFrameworkPaint().apply {
                this.color = color.toArgb()
                // For a zero or negative radius no filter is attached, so the shape keeps hard
                // edges.
                if (blurPx > 0) {
                    maskFilter = BlurMaskFilter(blurPx, BlurMaskFilter.Blur.NORMAL)
                }
            }
        }
        // The rectangle grows by spread on every side and then shifts by the offset. For example,
        // a 100×40 px box with spread 4 and dy 2 gives (-4,-2) to (104,46).
        canvas.drawRoundRect(
            left = -spreadPx + dx,
            top = -spreadPx + dy,
            right = this.size.width + spreadPx + dx,
            bottom = this.size.height + spreadPx + dy,
            radiusX = cornerPx,
            radiusY = cornerPx,
            paint = paint,
        )
    }
}
