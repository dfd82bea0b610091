/*
 * Holds seven captured values and serves as a body of type (Composer, Int) -> Unit. Each invoke
 * passes them to imageViewerLambda0 in constructor order, followed by the composer and change
 * flags.
 */
package org.evvato.sync.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

/* synthetic lambda */
class ImageViewerSyntheticLambda0(
    private val vector: ImageVector,
    private val text: String,
    private val tint: Long,
    private val onClick: () -> Unit,
    private val background: Long,
    private val size: Int,
    private val padding: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) =
        imageViewerLambda0(
            vector,
            text,
            tint,
            onClick,
            background,
            size,
            padding,
            composer,
            changed
        )
}
