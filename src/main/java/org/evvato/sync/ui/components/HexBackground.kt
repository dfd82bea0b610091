/*
 * Draws a full-screen honeycomb backdrop from two overlapping hex grid layers, each keeping a
 * pseudo-random but repeatable subset of cells. HexBackground measures the space it gets and
 * builds each layer's geometry once per width and height through buildHexGridCache. It then draws
 * in a remembered lambda: background fill, large-layer outlines, small-layer outlines, then dots
 * on the small layer's vertices. buildHexGridCache places cell centers in staggered rows, asks
 * deterministicHash whether to keep each cell, and appends the six corners from pointyTopVertices
 * into one shared Path.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import org.evvato.sync.ui.theme.PhantomTheme
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Reference sizes, scaled by canvas width / 1000
private const val LARGE_R_REF = 75f
private const val LARGE_STROKE_REF = 3f
/**
 * Share of cells kept: a cell survives when its hash modulo 1000 is at most (1000 *
 * fraction).toInt(), so roughly 22% of cells.
 */
private const val LARGE_FILL = 0.22f
private const val SMALL_R_REF = 50f
private const val SMALL_STROKE_REF = 2f
private const val SMALL_FILL = 0.18f
private const val DOT_R_REF = 5f

/**
 * Ambient honeycomb backdrop for bubble conversations.
 * Two overlapping hex grids: large outlined layer + small outlined layer with vertex dots.
 * Pattern is deterministic (seeded hash) - same topology across themes, different gradients.
 * Geometry is cached and rebuilt only on size change.
 */
@Composable
fun HexBackground(modifier: Modifier = Modifier) {
    val bg = MaterialTheme.colorScheme.background
    val phantom = PhantomTheme.colors
    // Higher opacity on dark backgrounds for subtle but visible pattern
    val alpha = if (bg.luminance() < 0.5f) 0.15f else 0.1f

    // Large-layer gradient colors come from the "mine" bubble colors and small-layer ones from the
    // "theirs" colors, all at the same alpha.
    val largeHexA = phantom.bubbleMineBottom.copy(alpha = alpha)
    val largeHexB = phantom.bubbleMineTop.copy(alpha = alpha)
    val smallHexA = phantom.bubbleTheirsBottom.copy(alpha = alpha)
    val smallHexB = phantom.bubbleTheirsTop.copy(alpha = alpha)

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Pixel sizes are the remember keys, so geometry is rebuilt only when the measured size
        // changes, not when colors change.
        val w = with(density) { maxWidth.toPx() }
        val h = with(density) { maxHeight.toPx() }
        val refWidth = 1000f

        val largeCache = remember(w, h) {
            // Scale depends on width only: 400px wide gives s = 0.4, a 30px radius and a 1.2px
            // stroke. Height only changes the row count.
            val s = w / refWidth
            buildHexGridCache(
                canvasSize = Size(w, h),
                radius = LARGE_R_REF * s,
                strokeWidth = LARGE_STROKE_REF * s,
                fillFraction = LARGE_FILL,
                seed = 5084,
                includeDots = false,
                dotRadius = 0f,
            )
        }

        val smallCache = remember(w, h) {
            val s = w / refWidth
            buildHexGridCache(
                canvasSize = Size(w, h),
                radius = SMALL_R_REF * s,
                strokeWidth = SMALL_STROKE_REF * s,
                fillFraction = SMALL_FILL,
                seed = 5085, // different seed from large layer
                includeDots = true,
                dotRadius = DOT_R_REF * s,
            )
        }

        // The lambda is recreated only when a color or a cache changes, so recompositions with
        // equal inputs reuse the same draw block.
        val drawBlock = remember(bg, largeHexA, largeHexB, largeCache, smallHexA, smallHexB, smallCache) {
            fun DrawScope.() {
                drawRect(bg)
                // The first color sits at y = 0 and the second at the canvas bottom.
                val largeBrush = Brush.verticalGradient(colors = listOf(largeHexA, largeHexB), startY = 0f, endY = size.height)
                drawPath(path = largeCache.hexPath, brush = largeBrush, style = Stroke(width = largeCache.strokeWidth))
                val smallBrush = Brush.verticalGradient(colors = listOf(smallHexA, smallHexB), startY = 0f, endY = size.height)
                drawPath(path = smallCache.hexPath, brush = smallBrush, style = Stroke(width = smallCache.strokeWidth))
                // Every kept small cell adds all six of its corners, so corners shared by
                // neighbouring cells may be drawn more than once.
                for (center in smallCache.dotCenters) {
                    drawCircle(brush = smallBrush, radius = smallCache.dotRadius, center = center)
                }
            }
        }

        Canvas(modifier = Modifier.fillMaxSize(), onDraw = drawBlock)
    }
}

private fun buildHexGridCache(
    canvasSize: Size,
    radius: Float,
    strokeWidth: Float,
    fillFraction: Float,
    seed: Int,
    includeDots: Boolean,
    dotRadius: Float,
): HexGridCache {
    // Pointy-top spacing: with r = 30, columns are about 51.96px apart and rows 45px apart.
    val colSpacing = radius * sqrt(3f)
    val rowSpacing = radius * 1.5f
    // The +3, together with starting at -1, adds cells past every edge so clipped hexes cover the
    // borders. For example, 400 / 51.96 gives 7, plus 3 is 10, so columns run -1..10.
    val cols = (canvasSize.width / colSpacing).toInt() + 3
    val rows = (canvasSize.height / rowSpacing).toInt() + 3

    val path = Path()
    val dots = mutableListOf<Offset>()

    for (row in -1..rows) {
        // Odd rows shift by half a column to interlock. Row -1 counts as odd because -1 % 2 is -1.
        val xOffset = if (row % 2 != 0) colSpacing * 0.5f else 0f
        for (col in -1..cols) {
            val hash = deterministicHash(col, row, seed)
            if (hash % 1000 > (1000 * fillFraction).toInt()) continue

            val cx = col * colSpacing + xOffset
            val cy = row * rowSpacing
            val pts = pointyTopVertices(cx, cy, radius)
            path.moveTo(pts[0].x, pts[0].y)
            for (i in 1 until 6) path.lineTo(pts[i].x, pts[i].y)
            path.close()

            if (includeDots) {
                // Dots come only from kept cells, one per vertex.
                for (v in pts) dots.add(v)
            }
        }
    }

    return HexGridCache(hexPath = path, strokeWidth = strokeWidth, dotCenters = dots, dotRadius = dotRadius)
}

/** Pointy-top hex vertices, starting at the top and going clockwise. */
private fun pointyTopVertices(cx: Float, cy: Float, r: Float): Array<Offset> =
    Array(6) { i ->
        val angle = (i * (Math.PI / 3) - Math.PI / 2).toFloat()
        // The angle is i * 60° - 90°. Because screen y points down, i = 0 gives the top vertex.
        Offset(cx + r * cos(angle), cy + r * sin(angle))
    }

/** Deterministic hash producing stable [0, Int.MAX_VALUE] for hex (col, row, seed). */
private fun deterministicHash(col: Int, row: Int, seed: Int): Int {
    // Int multiplication wraps on overflow, which keeps the mix repeatable for the same col, row
    // and seed.
    val h = (col * 73856093 xor row * 19349663 xor seed * 83492791)
    val h2 = (h xor (h ushr 16)) * 0x45D9F3B.toInt()
    // Masking clears the sign bit, so the caller's hash % 1000 always falls in 0..999.
    return (h2 xor (h2 ushr 16)) and 0x7FFF_FFFF
}
