/*
 * Bundles a key, a label resource id and an icon per entry.
 */
package org.evvato.sync.ui.screens.settings.components

import androidx.compose.ui.graphics.vector.ImageVector

private data class SoundModeItem(
    val key: String,
    val labelRes: Int,
    val icon: ImageVector
)
