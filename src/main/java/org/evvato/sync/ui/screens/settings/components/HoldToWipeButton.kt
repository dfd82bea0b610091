/*
 * Renders a red clear button that reports touch down and release to its caller. While the
 * caller-supplied progress is above zero, it also traces a red outline clockwise from the
 * top-center of the rounded border. The caller owns the progress value, and this composable only
 * draws the fraction it is given. The outline path and its measured segment are rebuilt on every
 * draw pass.
 */
package org.evvato.sync.ui.screens.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.withHexAlpha

@Composable
fun HoldToWipeButton(
  progress: Float,
  onPressStart: () -> Unit,
  onPressEnd: () -> Unit,
) {
  val phantom = PhantomTheme.colors
  // Corner radius of the traced outline, converted to pixels at draw time.
  val r = 8.dp
  val shape = Shapes.small

  // Reusable geometry objects — allocated once per composition, reused on every frame.
  val fullPath = remember { Path() }
  val segPath = remember { Path() }
  val measure = remember { PathMeasure() }

  val baseModifier =
      Modifier.heightIn(min = 48.dp)
          .clip(shape)
          .background(phantom.redDim)
          .border(2.dp, phantom.red.withHexAlpha(0x30), shape)
          .pointerInput(Unit) {
            // onPress suspends in tryAwaitRelease until the finger lifts or the gesture is
            // cancelled, and onPressEnd runs after it returns in either case.
            detectTapGestures(
                onPress = {
                  onPressStart()
                  tryAwaitRelease()
                  onPressEnd()
                },
            )
          }

  val progressModifier =
      if (progress > 0f) {
        Modifier.drawWithContent {
          drawContent()
          val rPx = r.toPx()
          val w = size.width
          val h = size.height
          // The builder appends to the path it is given, so without this reset each frame would
          // stack another outline onto the previous ones.
          fullPath.reset()
          buildRoundRectPathFromTopCenter(w, h, rPx, fullPath)
          measure.setPath(fullPath, false)
          val totalLen = measure.length
          segPath.reset()
          // With a 200 by 48 px box and a 16 px radius, the length is about 468.5 px. At progress
          // 0.5 that gives about 234 px, which by symmetry ends at the bottom center.
          measure.getSegment(0f, totalLen * progress, segPath, startWithMoveTo = true)
          drawPath(path = segPath, color = phantom.red, style = Stroke(width = 3f))
        }
      } else {
        Modifier
      }

  Box(
      modifier = baseModifier.then(progressModifier)
          .padding(horizontal = 15.dp, vertical = 14.dp),
      contentAlignment = Alignment.Center,
  ) {
    Text(
        text = stringResource(R.string.clear),
        color = phantom.red,
        style = PhantomTypography.tabLabel.copy(fontWeight = FontWeight.SemiBold),
    )
  }
}

/**
 * Builds a rounded-rectangle path **starting at the top-center** and going clockwise:
 * top-half-right → right → bottom → left → top-half-left.
 *
 * Reuses [dest] to avoid allocating a new Path on every draw frame.
 */
private fun buildRoundRectPathFromTopCenter(
  w: Float,
  h: Float,
  r: Float,
  dest: Path = Path(),
): Path {
  // Starting at the top midpoint makes distance zero in PathMeasure fall there, so the trace grows
  // from the top center.
  dest.moveTo(w / 2f, 0f)
  dest.lineTo(w - r, 0f)
  dest.arcTo(Rect(w - 2 * r, 0f, w, 2 * r), -90f, 90f, forceMoveTo = false)
  dest.lineTo(w, h - r)
  dest.arcTo(Rect(w - 2 * r, h - 2 * r, w, h), 0f, 90f, forceMoveTo = false)
  dest.lineTo(r, h)
  dest.arcTo(Rect(0f, h - 2 * r, 2 * r, h), 90f, 90f, forceMoveTo = false)
  dest.lineTo(0f, r)
  dest.arcTo(Rect(0f, 0f, 2 * r, 2 * r), 180f, 90f, forceMoveTo = false)
  // An explicit line back to the start adds the last top-left stretch to the measured length,
  // because the measure is set with forceClosed false.
  dest.lineTo(w / 2f, 0f)
  return dest
}
