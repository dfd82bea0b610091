/*
 * Function object holding fifteen captured values for imageViewerLambda5: strings, a flag,
 * callbacks, a MediaItem list and three Ints. Invoking it with a Composer and change flags
 * forwards every captured value in constructor order, then those two arguments.
 */
package org.evvato.sync.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.geometry.Offset

/* synthetic lambda */
class ImageViewerSyntheticLambda5(
    private val title: String,
    private val enabled: Boolean,
    private val onBack: () -> Unit,
    private val subtitle: String,
    private val items: List<MediaItem>,
    private val onPageChange: (Int) -> Unit,
    private val onZoomChange: (Float) -> Unit,
    private val onSwipe: (Int) -> Unit,
    private val onTap: () -> Unit,
    private val onLongPress: (Offset) -> Unit,
    private val onDrag: (Float) -> Unit,
    private val onDismiss: () -> Unit,
    private val width: Int,
    private val height: Int,
    private val spacing: Int,
) : (Composer, Int) -> Unit {
    /**
     * Nothing is recomputed here, so every call receives the same values that were fixed at
     * construction.
     */
    override fun invoke(composer: Composer, changed: Int) =
        imageViewerLambda5(
            title,
            enabled,
            onBack,
            subtitle,
            items,
            onPageChange,
            onZoomChange,
            onSwipe,
            onTap,
            onLongPress,
            onDrag,
            onDismiss,
            width,
            height,
            spacing,
            composer,
            changed
        )
}
