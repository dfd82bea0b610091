/*
 * Draws a 48 dp pill showing an icon and label, and turns a press held long enough into one call
 * of the toggle callback. On press, a coroutine started from the composition scope polls the clock
 * each frame and writes the fraction of the hold done into holdProgress. The box's progress-border
 * modifier reads that value, so the fill redraws as it changes. Release or cancellation of the
 * gesture stops that coroutine and zeroes the progress, and only a loop that reaches the full
 * duration invokes the callback.
 */
package org.evvato.sync.ui.components

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes

/**
 * Holdable toggle button.
 *
 * Pressing and holding for [holdDurationMs] fills a progress border, ticks
 * haptically along the way and then calls [onToggle]. Releasing early
 * cancels the hold and resets the progress.
 */
@Composable
fun HoldableToggleButton(
    isActive: Boolean,
    activeIcon: ImageVector,
    activeLabel: String,
    activeColor: Color,
    activeBg: Color,
    enabled: Boolean,
    onToggle: () -> Unit,
    holdDurationMs: Int = HOLD_DURATION_MS,
    iconSize: Int = 18,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val view = LocalView.current

    // Hold fraction in 0..1, written by the hold loop and reset to 0 on completion, release or
    // cancellation.
    var holdProgress by remember { mutableFloatStateOf(0f) }
    // Each press replaces this, and the gesture's finally block uses it to stop the loop.
    var holdJob by remember { mutableStateOf<Job?>(null) }
    // The gesture block below is not restarted on recomposition, so it reads the latest values.
    val currentOnToggle by rememberUpdatedState(onToggle)
    val currentHoldDurationMs by rememberUpdatedState(holdDurationMs)

    val containerColor = colorScheme.surfaceContainer.copy(alpha = 0.7f)
    val borderColor = if (isActive) activeColor else Color.Transparent
    val contentColor = if (isActive) activeColor else colorScheme.onSurfaceVariant
    val fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal

    // Clip comes first so the progress fill and background stay inside the rounded shape. Padding
    // comes last, so the whole 48 dp box receives presses while only the content is inset.
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(Shapes.medium)
            .roundedRectProgressBorder(holdProgress, activeColor)
            .background(containerColor)
            .border(if (isActive) 2.dp else 0.dp, borderColor, Shapes.medium)
            .then(
                if (enabled) {
                    // Keyed on Unit, so the block is not rebuilt. Turning enabled off removes the
                    // modifier entirely, which cancels any hold in progress.
                    Modifier.pointerInput(Unit) {
                        detectTapGestures(
                            onPress = {
                                holdJob = scope.launch {
                                    val startTime = System.currentTimeMillis()
                                    // Starts at 0, so the first tick falls at about 500 ms
                                    // elapsed, not at the moment of pressing.
                                    var lastTickMs = 0L
                                    while (true) {
                                        val elapsed = System.currentTimeMillis() - startTime
                                        // With a 2000 ms hold and 500 ms elapsed, progress is 500
                                        // / 2000 = 0.25. The value is clamped so the fill never
                                        // passes full.
                                        holdProgress = (elapsed.toFloat() / currentHoldDurationMs).coerceIn(0f, 1f)
                                        // Setting lastTickMs to the actual elapsed time lets small
                                        // frame overshoots add up. With a 2000 ms hold, ticks land
                                        // near 500, 1000 and 1500 ms, and often again alongside
                                        // the confirm at 2000 ms.
                                        if (elapsed - lastTickMs >= TICK_INTERVAL_MS) {
                                            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                                            lastTickMs = elapsed
                                        }
                                        // A hold duration of 0 or less passes this check on the
                                        // first pass, so the toggle fires at once.
                                        if (elapsed >= currentHoldDurationMs) {
                                            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                                            currentOnToggle()
                                            // Clears the fill even while the finger is still down.
                                            // The later release then cancels a job that has
                                            // already finished, which has no effect.
                                            holdProgress = 0f
                                            break
                                        }
                                        // About one frame at 60 Hz. Cancelling the job throws out
                                        // of this delay, which ends the loop without toggling.
                                        delay(16)
                                    }
                                }
                                // finally also runs when the button turns disabled mid-hold and
                                // this gesture block is cancelled, so the hold never fires then.
                                try {
                                    tryAwaitRelease()
                                } finally {
                                    // Cancellation stops the loop only before the elapsed check
                                    // passes, so a release in the same frame the hold completes
                                    // still lets the toggle fire.
                                    holdJob?.cancel()
                                    holdProgress = 0f
                                }
                            },
                        )
                    }
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = activeIcon,
                contentDescription = null,
                modifier = Modifier.size(iconSize.dp),
                tint = contentColor,
            )
            Text(
                text = activeLabel,
                style = PhantomTypography.actionButton.copy(fontWeight = fontWeight),
                color = contentColor,
            )
        }
    }
}

/**
 * Minimum gap in milliseconds between the clock-tick haptics during a hold.
 */
private const val TICK_INTERVAL_MS = 500L
