package org.evvato.sync.ui.components

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

const val HOLD_DURATION_MS = 3000

/**
 * Draws a circular arc progress overlay inside the bounds of the modified composable.
 * The arc grows clockwise from the top-right as [progress] goes from 0 to 1,
 * leaving a small gap between its start and its end.
 * Nothing is drawn when progress is 0.
 */
fun DrawScope.drawCircleProgress(
    progress: Float,
    color: Color,
    strokeWidthDp: Float = 2f,
    reusableFullPath: Path = Path(),
    reusablePartialPath: Path = Path(),
    reusableMeasure: PathMeasure = PathMeasure(),
) {
    if (progress <= 0f) return

    val strokePx = strokeWidthDp.dp.toPx()
    // Insetting by half the stroke keeps the stroke fully inside the bounds instead of clipping
    // its outer half at the edge.
    val inset = strokePx / 2f
    val rect = Rect(inset, inset, size.width - inset, size.height - inset)

    reusableFullPath.reset()
    // An angle of 315° in Compose points up and to the right, because the y axis grows downward
    // and sweeps run clockwise.
    reusableFullPath.addArc(rect, 315f, 360f) // start at top-right
    reusableMeasure.setPath(reusableFullPath, false)

    // The arc runs only from 5% to 95% of the circle, so even at progress 1 a gap of 10% of the
    // circumference stays open. For a 40px-wide ring, about 12.6px of arc is left undrawn.
    val startFraction = 0.05f
    val endFraction = 1f - startFraction
    val from = reusableMeasure.length * startFraction
    // Progress maps linearly onto that span: at 0.5 the arc ends halfway between the 5% and 95%
    // marks. A progress above 1 would extend past the 95% mark.
    val to = from + (reusableMeasure.length * endFraction - from) * progress
    reusablePartialPath.reset()
    reusableMeasure.getSegment(from, to, reusablePartialPath, true)

    // A wider, translucent copy of the same segment is drawn first, so it forms a halo under the
    // solid stroke.
    drawPath(
        reusablePartialPath,
        color.copy(alpha = 0.3f),
        style = Stroke(width = strokePx * 3f, cap = StrokeCap.Round),
    )
    drawPath(
        reusablePartialPath,
        color,
        style = Stroke(width = strokePx, cap = StrokeCap.Round),
    )
}

/**
 * Overlays a circular border that animates clockwise
 * as [progress] goes from 0 to 1. Nothing is drawn when progress is 0.
 */
fun Modifier.squircleProgressBorder(
    progress: Float,
    color: Color,
    strokeWidthDp: Float = 2f,
): Modifier = circleProgressBorder(progress, color, strokeWidthDp)

fun Modifier.circleProgressBorder(
    progress: Float,
    color: Color,
    strokeWidthDp: Float = 2f,
): Modifier = composed {
    // The remembered paths and measure are reset and refilled on each draw, so no new objects are
    // allocated per frame.
    val reusableFullPath = remember { Path() }
    val reusablePartialPath = remember { Path() }
    val reusableMeasure = remember { PathMeasure() }

    drawWithContent {
        // Content is drawn before the progress, so the border overlays it.
        drawContent()
        drawCircleProgress(progress, color, strokeWidthDp, reusableFullPath, reusablePartialPath, reusableMeasure)
    }
}

/**
 * Draws a rounded-rect border that animates clockwise from top-left corner
 * as [progress] goes from 0 to 1. Uses cubic bezier arcs that approximate
 * quarter-circle corners. Nothing is drawn when progress is 0.
 */
fun DrawScope.drawRoundedRectProgress(
    progress: Float,
    color: Color,
    cornerRadiusDp: Float = 10f,
    strokeWidthDp: Float = 2f,
    reusableFullPath: Path = Path(),
    reusablePartialPath: Path = Path(),
    reusableMeasure: PathMeasure = PathMeasure(),
) {
    if (progress <= 0f) return

    val strokePx = strokeWidthDp.dp.toPx()
    val cornerPx = cornerRadiusDp.dp.toPx()
    val inset = strokePx / 2f
    val left = inset
    val top = inset
    val right = size.width - inset
    val bottom = size.height - inset
    // 0.5523 is the standard cubic Bezier handle ratio for a quarter circle (4/3·(√2−1) ≈ 0.5523);
    // a control point sits k·r from the corner's tangent point.
    val k = 0.5523f

    reusableFullPath.reset()
    // The path starts just below the top-left corner, so progress 0 begins on the left edge and
    // first rounds that corner. The path assumes cornerPx is at most half of each side.
    reusableFullPath.moveTo(left, top + cornerPx)
    reusableFullPath.cubicTo(left, top + (1f-k)*cornerPx, left + (1f-k)*cornerPx, top, left + cornerPx, top)
    reusableFullPath.lineTo(right - cornerPx, top)
    reusableFullPath.cubicTo(right - (1f-k)*cornerPx, top, right, top + (1f-k)*cornerPx, right, top + cornerPx)
    reusableFullPath.lineTo(right, bottom - cornerPx)
    reusableFullPath.cubicTo(right, bottom - (1f-k)*cornerPx, right - (1f-k)*cornerPx, bottom, right - cornerPx, bottom)
    reusableFullPath.lineTo(left + cornerPx, bottom)
    reusableFullPath.cubicTo(left + (1f-k)*cornerPx, bottom, left, bottom - (1f-k)*cornerPx, left, bottom - cornerPx)
    reusableFullPath.lineTo(left, top + cornerPx)
    reusableFullPath.close()

    // Measuring the path as closed lets progress 1 trace the whole perimeter back to its start.
    reusableMeasure.setPath(reusableFullPath, true)
    val length = reusableMeasure.length * progress
    reusablePartialPath.reset()
    reusableMeasure.getSegment(0f, length, reusablePartialPath, true)

    drawPath(
        reusablePartialPath,
        color.copy(alpha = 0.25f),
        style = Stroke(width = strokePx * 3f),
    )
    drawPath(
        reusablePartialPath,
        color,
        style = Stroke(width = strokePx),
    )
}

/**
 * Overlays a rounded-rect border that animates clockwise from top-left corner
 * as [progress] goes from 0 to 1. Uses cubic bezier arcs that approximate
 * quarter-circle corners. Nothing is drawn when progress is 0.
 */
fun Modifier.roundedRectProgressBorder(
    progress: Float,
    color: Color,
    cornerRadiusDp: Float = 10f,
    strokeWidthDp: Float = 2f,
): Modifier = composed {
    val reusableFullPath = remember { Path() }
    val reusablePartialPath = remember { Path() }
    val reusableMeasure = remember { PathMeasure() }

    drawWithContent {
        drawContent()
        drawRoundedRectProgress(progress, color, cornerRadiusDp, strokeWidthDp, reusableFullPath, reusablePartialPath, reusableMeasure)
    }
}
