/*
 * Shows an avatar that toggles a shield state when the user presses and holds it. Each press
 * resets a shared Animatable to 0 and, in a coroutine, animates it linearly to 1 over
 * HOLD_DURATION_MS. Because the value is read during composition, a circular progress ring around
 * the avatar is redrawn every frame. Releasing or cancelling the gesture before the animation ends
 * cancels that coroutine, so onShieldToggle fires only after an unbroken full hold. In guest mode
 * no gesture is attached and the avatar is drawn unshielded.
 */
package org.evvato.sync.ui.components.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.components.HOLD_DURATION_MS
import org.evvato.sync.ui.components.circleProgressBorder
import org.evvato.sync.ui.theme.PhantomTheme

@Composable
fun HoldShieldAvatar(
    name: String,
    userId: String,
    onShieldToggle: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 60.dp,
    photoUrl: String? = null,
    isOnline: Boolean = false,
    shielded: Boolean = false,
    isGuestMode: Boolean = false,
    compromised: Boolean = false,
    deleted: Boolean = false,
    longAbsence: Boolean = false
) {
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val pressProgress = remember { Animatable(0f) }
    // Read here in composition so each animation frame recomposes and redraws the ring.
    val progress = pressProgress.value

    val phantom = PhantomTheme.colors
    // Red when the hold would lift an existing shield, green when it would apply one.
    val progressColor = if (shielded) phantom.red else phantom.green

    Box(
        modifier = modifier
            .size(size)
            .then(
                if (isGuestMode) {
                    // With no handler attached, a hold in guest mode can never reach
                    // onShieldToggle.
                    Modifier
                } else {
                    // Keyed on userId so the gesture detector restarts when this avatar is reused
                    // for another user.
                    Modifier.pointerInput(userId) {
                        detectTapGestures(
                            onPress = {
                                pressProgress.snapTo(0f)

                                // Holding for the full animation toggles the shield; the progress resets afterwards.
                                val approvalJob = scope.launch {
                                    try {
                                        pressProgress.animateTo(
                                            targetValue = 1f,
                                            animationSpec = tween(
                                                durationMillis = HOLD_DURATION_MS,
                                                easing = LinearEasing
                                            )
                                        )
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        onShieldToggle()
                                    } finally {
                                        // Runs after normal completion and on cancellation alike,
                                        // covering both ways a hold can end.
                                        pressProgress.snapTo(0f)
                                    }
                                }

                                val released = tryAwaitRelease()
                                if (released || approvalJob.isCompleted.not()) {
                                    // tryAwaitRelease returns false when the gesture is cancelled,
                                    // so an unfinished hold still stops in that case. Cancelling a
                                    // job that has already completed changes nothing, so a release
                                    // after a full hold is harmless.
                                    approvalJob.cancel()
                                }
                            }
                        )
                    }
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        Avatar(
            name = name,
            size = size,
            isOnline = isOnline,
            photoUrl = photoUrl,
            userId = userId,
            shielded = if (isGuestMode) false else shielded,
            compromised = compromised,
            deleted = deleted,
            longAbsence = longAbsence
        )

        // At rest the progress is 0, so no ring layer is added over the avatar.
        if (progress > 0f) {
            Box(
                modifier = Modifier
                    .size(size)
                    .circleProgressBorder(progress, progressColor, 2f)
            )
        }
    }
}
