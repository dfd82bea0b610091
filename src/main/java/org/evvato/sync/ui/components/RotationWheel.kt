package org.evvato.sync.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.PhantomTypography
import kotlin.math.abs
import kotlin.math.floor

/** Degrees change per bucket */
const val WHEEL_DEGREES_PER_TICK = 2.5f

/** Maximum angle the wheel can rotate */
const val WHEEL_MAX_ANGLE = 45.0f

/**
 * A horizontal rotation wheel control.
 *
 * Drag horizontally to apply small angle offsets. A haptic pulse fires every bucket of 2.5°.
 * The live angle (in degrees) is displayed as text above the wheel.
 *
 * @param angleDeg current rotation angle in degrees (-45 to +45; controlled by the caller)
 * @param onAngleDelta callback invoked with the incremental angle delta whenever the user drags
 * @param modifier optional Compose modifier
 */
@Composable
fun RotationWheel(
    angleDeg: Float,
    onAngleDelta: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current.density
    val haptic = LocalHapticFeedback.current
    val colors = MaterialTheme.colorScheme

    // track current displayed angle internally so text updates instantly during drag
    var displayAngle by remember { mutableStateOf(angleDeg) }
    var lastBucket by remember { mutableStateOf(0) }

    // sync when external angle changes
    LaunchedEffect(angleDeg) {
        // A change of 0.5° or less from outside is ignored. Without this, the caller echoing back
        // each small delta would overwrite displayAngle while a drag is under way.
        if (abs(angleDeg - displayAngle) > 0.5f) {
            displayAngle = angleDeg
            // lastBucket is re-based on the new external angle, so a jump made from outside does
            // not fire a haptic pulse on the next small drag.
            lastBucket = floor(displayAngle / WHEEL_DEGREES_PER_TICK).toInt()
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // live angle readout
        Text(
            text = "${String.format("%.1f", displayAngle)}°",
            color = colors.onSurface,
            style = PhantomTypography.actionButton
        )

        Spacer(modifier = Modifier.height(4.dp))

        // wheel canvas — swiping horizontally controls angle
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            // wait for first press
                            var pointerInput = awaitPointerEvent(PointerEventPass.Main)
                                .changes.firstOrNull { it.pressed && !it.previousPressed }
                            // Events that are not a new press, such as moves or hover, are skipped
                            // until a finger comes down.
                            if (pointerInput == null) continue

                            var lastX = pointerInput.position.x
                            pointerInput.consume()

                            // collect drag events until release
                            while (true) {
                                val event = awaitPointerEvent(PointerEventPass.Main)
                                // Only the pointer that started the press is followed. If that
                                // pointer is no longer in the event, the gesture ends and the loop
                                // goes back to waiting for a new press.
                                val change = event.changes.firstOrNull { it.id == pointerInput!!.id }
                                    ?: break

                                if (!change.pressed) {
                                    change.consume()
                                    break
                                }

                                val x = change.position.x
                                // The sign is lastX minus x, so dragging left makes the angle
                                // larger and dragging right makes it smaller.
                                val dx = lastX - x

                                if (dx != 0f) {
                                    // convert horizontal drag pixels to degrees
                                    val deltaDeg = dx / density / 3.1415927f / 1.65f

                                    // Clamping here keeps the readout and the sum of deltas sent
                                    // to the caller inside -45..45. The callback gets only the
                                    // part of the move that was actually applied.
                                    val newDisplay = (displayAngle + deltaDeg)
                                        .coerceIn(-WHEEL_MAX_ANGLE, WHEEL_MAX_ANGLE)
                                    val actualDelta = newDisplay - displayAngle

                                    // Once the angle is clamped at ±45, further drag outward gives
                                    // a near-zero delta. In that case no callback, haptic or
                                    // consume happens, and lastX stays where it was.
                                    if (abs(actualDelta) > 0.001f) {
                                        displayAngle = newDisplay
                                        onAngleDelta(actualDelta)

                                        // haptic when crossing 2.5° bucket boundary
                                        val bucket = floor(displayAngle / WHEEL_DEGREES_PER_TICK).toInt()
                                        if (bucket != lastBucket) {
                                            lastBucket = bucket
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        }

                                        // only advance the reference point once a change was applied
                                        lastX = x
                                        change.consume()
                                    }
                                }
                            }
                        }
                    }
                }
        ) {
            val w = size.width
            val cx = w / 2f
            val halfW = w / 2f

            // draw tick marks
            val tickCount = 31
            for (i in 0..tickCount) {
                // This spreads 32 ticks (0..31) from -w/2 to +w/2. The ticks are fixed in place;
                // they do not scroll with the angle.
                val tickAngle = (i.toFloat() / tickCount - 0.5f) * w
                val xPos = cx + tickAngle

                // fade ticks near edges
                val distFromCenter = (abs(tickAngle) / halfW).coerceAtMost(1f)
                // Alpha falls off with the square of the distance from the centre, so the two end
                // ticks are fully transparent.
                val alpha = (1f - distFromCenter * distFromCenter).coerceIn(0f, 1f)

                drawLine(
                    color = Color.White.copy(alpha = alpha),
                    start = Offset(xPos, size.height * 0.2f),
                    end = Offset(xPos, size.height * 0.8f),
                    strokeWidth = 2f
                )
            }

            // center indicator
            drawLine(
                color = colors.primary,
                start = Offset(cx, 0f),
                end = Offset(cx, size.height),
                strokeWidth = 3f
            )
        }
    }
}
