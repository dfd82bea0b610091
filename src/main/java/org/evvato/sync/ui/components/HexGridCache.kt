package org.evvato.sync.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

/** Geometry cache for a single hex grid layer. Rebuilt only on size change. */
internal class HexGridCache(
    val hexPath: Path,
    val strokeWidth: Float,
    val dotCenters: List<Offset>,
    val dotRadius: Float,
)
