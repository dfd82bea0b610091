package org.evvato.sync.ui.components

/**
 * Which sub-panel of the Adjust screen is currently active.
 */
enum class AdjustTab { Crop, Adjust }
