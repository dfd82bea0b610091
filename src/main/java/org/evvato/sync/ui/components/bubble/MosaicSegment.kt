/*
 * Models the pieces of a mosaic: a horizontal row of images, or one tall left image beside a
 * right-hand list.
 */
package org.evvato.sync.ui.components.bubble

import org.evvato.sync.data.model.Attachment

sealed class MosaicSegment {
    data class HorizRow(val images: List<Attachment.Image>) : MosaicSegment()

    data class TallLeft(val left: Attachment.Image, val right: List<Attachment.Image>) : MosaicSegment()
}
