/*
 * Holds shared timing values, easing curves and prebuilt animation specs for Compose animations.
 * The two infinite specs build their tweens from PULSE_MS and RING_PULSE_MS. With Reverse, a pulse runs
 * 2500ms one way and then 2500ms back. With Restart, the ring jumps back to its start value every
 * 2400ms. shakeKeyframes builds a new spec on each call.
 */
package org.evvato.sync.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween

/**
 * Animation timing constants for Phantom.
 */
object Anim {
    /** 200ms — fast fade. */
    const val FADE_FAST_MS = 200

    /** 300ms — standard fade. */
    const val FADE_MS = 300

    /** 600ms — slow fade. */
    const val FADE_SLOW_MS = 600

    /** Cubic-bezier(0.25, 0.1, 0.25, 1). */
    val ease = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)

    /** Cubic-bezier(0, 0, 0.2, 1) — ease out. */
    val easeOut = CubicBezierEasing(0f, 0f, 0.2f, 1f)

    /** 2.5s — pulse opacity cycle duration. */
    const val PULSE_MS = 2500

    /** Spec for an infinite pulsing opacity, reversing each cycle. */
    val pulseOpacity: InfiniteRepeatableSpec<Float> = infiniteRepeatable(
        animation = tween(PULSE_MS, easing = ease),
        repeatMode = RepeatMode.Reverse,
    )

    /** Toggle animation duration (250ms). */
    const val TOGGLE_ANIM_MS = 250

    /** Cubic-bezier(0.215, 0.61, 0.355, 1) — ease out cubic. */
    val ringEasing = CubicBezierEasing(0.215f, 0.61f, 0.355f, 1f)

    /** Ring pulse duration (2400ms). */
    const val RING_PULSE_MS = 2400

    /** Spec for an infinite ring pulse scale, restarting each cycle. */
    val ringPulseScale: InfiniteRepeatableSpec<Float> = infiniteRepeatable(
        animation = tween(RING_PULSE_MS, easing = ringEasing),
        repeatMode = RepeatMode.Restart,
    )

    /** Shake animation duration in ms. */
    const val SHAKE_MS = 400

    /** Shake keyframes spec — [0, -8, 8, -8, 8, 0]. */
    fun shakeKeyframes(): KeyframesSpec<Float> = keyframes {
        // The keyframe times below step by 80ms from 0 to 400 and end exactly at this duration. If
        // SHAKE_MS changes without retiming them, the last keyframe no longer falls at the end.
        durationMillis = SHAKE_MS
        0f at 0 using ease
        -8f at 80 using ease
        // Each swing between -8 and 8 covers 16 units in 80ms, twice the distance of the first and
        // last 8-unit moves.
        8f at 160 using ease
        -8f at 240 using ease
        8f at 320 using ease
        // Ending at 0, as it began, puts the shaken element back where it started.
        0f at 400 using ease
    }

    /** Button press scale target (0.97). */
    const val BUTTON_PRESS_SCALE = 0.97f

    /** Button hover opacity (0.88). */
    const val BUTTON_HOVER_ALPHA = 0.88f
}
