package org.evvato.sync.ui.components

/** Tonal adjustments of the photo editor; the defaults change nothing. */
data class AdjustValues(
    val exposure: Float = 0f,
    val contrast: Float = 1f,
    val enhance: Float = 0f,
    val saturation: Float = 1f,
    val sharpness: Float = 0f,
) {
    fun isIdentity(): Boolean = this == AdjustValues()
}
