/*
 * Renders a label stacked above its value inside a rounded box whose fill is the theme's low
 * surface container color at 70% opacity.
 */
package org.evvato.sync.ui.screens.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes

// ── Chip de informação de duas linhas ────────────────────────────────────────

@Composable
fun InfoChip(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    val colorScheme = MaterialTheme.colorScheme
    // Clip comes before background so the fill takes the small shape's corners; padding comes
    // last, so it insets the texts within the fill instead of adding space outside it.
    Column(
        modifier = modifier
            .clip(Shapes.small)
            .background(colorScheme.surfaceContainerLow.copy(alpha = 0.7f))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The label uses the muted onSurfaceVariant color so that the value below it, in full
        // onSurface, reads as the main content.
        Text(
            text = label,
            color = colorScheme.onSurfaceVariant,
            style = PhantomTypography.caption
        )
        Text(
            text = value,
            color = colorScheme.onSurface,
            style = PhantomTypography.monoLabel
        )
    }
}
