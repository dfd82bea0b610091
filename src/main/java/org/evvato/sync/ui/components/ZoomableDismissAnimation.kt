/*
 * Slides the page out by a full container height, then notifies the caller and resets the offset.
 */
package org.evvato.sync.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun dismissZoomablePage(
    dismissDragY: Animatable<Float, AnimationVector1D>,
    direction: Float,
    containerHeightPx: () -> Float,
    onDismiss: () -> Unit,
) {
    // If this animation is interrupted it throws, so onDismiss is skipped.
    dismissDragY.animateTo(direction * containerHeightPx())
    onDismiss()
    dismissDragY.snapTo(0f)
}
