package org.evvato.sync.ui.components

/**
 * Output cap constants (maximum dimension in pixels) for the media editor output.
 */
object EditorOutputCap {
    /**
     * Upper bound, in pixels, for the larger output dimension.
     */
    const val AVATAR_MAX_DIM = 640
    const val PHOTO_MAX_DIM = 1920
}
