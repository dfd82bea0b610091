/*
 * Shifts the dismiss offset by one drag delta at once, without animating.
 */
package org.evvato.sync.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun dragZoomablePage(
    dismissDragY: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
) {
    // Deltas add up: offset 30 plus delta -10 gives 20.
    dismissDragY.snapTo(dismissDragY.value + dragAmount)
}
