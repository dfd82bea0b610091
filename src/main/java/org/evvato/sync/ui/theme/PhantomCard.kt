/*
 * Gives an element a translucent, bordered card look, falling back to Material theme colors when
 * none are given.
 */
package org.evvato.sync.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun Modifier.phantomCard(
    shape: Shape = Shapes.medium,
    borderWidth: Dp = 1.dp,
    borderColor: Color = Color.Unspecified,
    bgColor: Color = Color.Unspecified,
    bgAlpha: Float = 0.7f,
): Modifier = composed {
    val colorScheme = MaterialTheme.colorScheme
    // Color.Unspecified means "use the theme". bgAlpha then replaces the alpha of whichever color
    // wins, so an opaque custom color at the default becomes 0.7 alpha.
    val resolvedBg = if (bgColor == Color.Unspecified) colorScheme.surfaceContainer else bgColor
    val resolvedBorder = if (borderColor == Color.Unspecified) colorScheme.outlineVariant else borderColor
    // Clipping first keeps the background inside the shape. The border reuses the same shape, so
    // its outline follows the clipped edge.
    clip(shape)
        .background(resolvedBg.copy(alpha = bgAlpha))
        .border(borderWidth, resolvedBorder, shape)
}
