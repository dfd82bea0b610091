/*
 * Bundles the icon, title, subtitle and color displayed together for one stage; equality compares
 * all four.
 */
package org.evvato.sync.ui.screens.pd

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class StageUi(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val color: Color
)
