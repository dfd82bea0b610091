/*
 * Runs a scale pulse on the caller's Animatable; each animateTo suspends until it finishes, so the
 * three steps play in order.
 */
package org.evvato.sync.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Animates [pulseScale] in a shrink-then-overshoot-then-settle sequence.
 */
suspend fun pulseComposerScale(pulseScale: Animatable<Float, AnimationVector1D>) {
    pulseScale.animateTo(0.88f, tween(durationMillis = 100))
    pulseScale.animateTo(1.05f, tween(durationMillis = 150))
    // Ending at 1f leaves the scale at normal size once the full 350 ms sequence completes.
    pulseScale.animateTo(1f, tween(durationMillis = 100))
}
