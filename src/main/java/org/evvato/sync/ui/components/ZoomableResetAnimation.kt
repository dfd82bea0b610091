/*
 * Springs the dismiss offset back to 0 using default spring settings.
 */
package org.evvato.sync.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun resetZoomablePage(dismissDragY: Animatable<Float, AnimationVector1D>) {
    // Suspends until the spring settles, or throws if it is interrupted.
    dismissDragY.animateTo(
        targetValue = 0f,
        animationSpec = spring(),
    )
}
