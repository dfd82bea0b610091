package org.evvato.sync.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay

/**
 * Rule-of-thirds grid that flashes over the crop area whenever [visibleTrigger] changes:
 * it appears, holds briefly, then fades out. The keyed LaunchedEffect restarts the
 * hold-and-fade on each key change.
 */
@Composable
fun CropGridOverlay(
    visibleTrigger: Any,
    modifier: Modifier = Modifier,
) {
    val alpha = remember { Animatable(0f) }
    // Keyed on the trigger, so each new value cancels a running fade and restarts it at full
    // strength.
    LaunchedEffect(visibleTrigger) {
        // Peak alpha of about 0.7, held for 200 ms, then faded to zero over 200 ms.
        alpha.snapTo(0.698f)
        delay(200)
        alpha.animateTo(0f, tween(200))
    }
    Canvas(modifier = modifier.fillMaxSize()) {
        // Skips drawing once the fade has reached zero.
        if (alpha.value <= 0f) return@Canvas
        val color = Color.White.copy(alpha = alpha.value)
        val w = size.width
        val h = size.height
        // Draws two vertical and two horizontal lines at thirds, for example at 100 and 200 on a
        // 300-pixel side.
        for (i in 1..2) {
            drawLine(color, Offset(i * w / 3f, 0f), Offset(i * w / 3f, h), strokeWidth = 1f)
            drawLine(color, Offset(0f, i * h / 3f), Offset(w, i * h / 3f), strokeWidth = 1f)
        }
    }
}
