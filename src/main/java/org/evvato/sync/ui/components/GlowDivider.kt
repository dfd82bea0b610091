/*
 * Draws a full-width hairline that fades in from transparent, peaks in the given colour at 35% of
 * the width and fades out to transparent again, with a 6 dp gap above it when bottomPosition is
 * true and below it otherwise.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun GlowDivider(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    bottomPosition: Boolean = false
) {
    // Padding comes before height and background, so the divider takes 7 dp in all, but the
    // gradient paints only the 1 dp line and not the gap.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(if (bottomPosition) Modifier.padding(top = 6.dp) else Modifier.padding(bottom = 6.dp))
            .height(1.dp)
            .background(
                Brush.horizontalGradient(
                    0.0f to Color.Transparent,
                    0.35f to color,
                    1.0f to Color.Transparent
                )
            )
    )
}
