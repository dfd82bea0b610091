/*
 * Wraps content in a box that can be dragged left to reveal a reply icon and fire a callback. One
 * remembered Animatable holds the horizontal offset: drag events snap it, the content's offset
 * reads it, and so does the icon's alpha. When a drag ends past the threshold, the code gives
 * haptic feedback and calls the latest onSwipe. On every end or cancel the offset animates back to
 * zero over 200 ms, and a disabled instance attaches no drag handler at all.
 */
package org.evvato.sync.ui.components

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.evvato.sync.ui.theme.PhantomIcons
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Both distances are in dp and converted to pixels with the current density; the threshold (64) is
 * below the cap (100), so a full drag can always trigger.
 */
private const val MAX_OFFSET_DP = 100f
private const val SWIPE_THRESHOLD_DP = 64f

@Composable
fun SwipeToReply(
    onSwipe: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val view = LocalView.current
    val density = LocalDensity.current
    // For example, at density 2.0 the threshold is 128 px and the cap is 200 px.
    val thresholdPx = with(density) { SWIPE_THRESHOLD_DP.dp.toPx() }
    val maxOffsetPx = with(density) { MAX_OFFSET_DP.dp.toPx() }

    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The gesture handler outlives recompositions, so it calls the latest onSwipe.
    val currentOnSwipe by rememberUpdatedState(onSwipe)

    Box(
        modifier = modifier,
        contentAlignment = Alignment.CenterEnd,
    ) {
        // The icon sits behind the content at the right edge and fades in with drag distance: a 32
        // dp drag against the 64 dp threshold gives alpha 0.5, and any drag at or past the
        // threshold gives 1.
        Icon(
            PhantomIcons.reply,
            contentDescription = null,
            modifier = Modifier
                .padding(end = 8.dp)
                .size(20.dp)
                .alpha(
                    (abs(offsetX.value) / thresholdPx).coerceIn(0f, 1f)
                ),
            tint = colors.primary,
        )

        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .then(
                    if (enabled) Modifier.pointerInput(Unit) {
                        // Keyed on Unit, this handler is not restarted on recomposition, which is
                        // why it calls currentOnSwipe rather than onSwipe.
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                val triggered = abs(offsetX.value) > thresholdPx
                                scope.launch {
                                    offsetX.animateTo(
                                        0f,
                                        animationSpec = tween(200),
                                    )
                                }
                                if (triggered) {
                                    view.performHapticFeedback(
                                        HapticFeedbackConstants.CONFIRM,
                                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING,
                                    )
                                    // The callback runs at once, while the return animation is
                                    // still in progress.
                                    currentOnSwipe()
                                }
                            },
                            onDragCancel = {
                                scope.launch {
                                    offsetX.animateTo(
                                        0f,
                                        animationSpec = tween(200),
                                    )
                                }
                            },
                            onHorizontalDrag = { _, dragAmount ->
                                // Only leftward swipes are allowed, capped at the maximum offset
                                scope.launch {
                                    // Each delta is added to the current value and clamped: at -90
                                    // px with a cap of 100 px, a -30 px drag gives -100, and a
                                    // rightward drag from 0 stays at 0.
                                    val newValue =
                                        (offsetX.value + dragAmount).coerceIn(
                                            -maxOffsetPx,
                                            0f,
                                        )
                                    offsetX.snapTo(newValue)
                                }
                            },
                        )
                    } else Modifier
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}
