// Stand-in for Haze's materials module (haze-materials is not served by the registry): the one preset the app calls.
package dev.chrisbanes.haze.materials

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint

object CupertinoMaterials {
    /** The lightest glass: a strong blur under a faint tint of the current surface colour. */
    @Composable
    fun ultraThin(): HazeStyle = HazeStyle(
        backgroundColor = MaterialTheme.colorScheme.surface,
        tints = listOf(HazeTint(MaterialTheme.colorScheme.surface.copy(alpha = 0.35f))),
        blurRadius = 24.dp,
        noiseFactor = 0f,
    )
}
