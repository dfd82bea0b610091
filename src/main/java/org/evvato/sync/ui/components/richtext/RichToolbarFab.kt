/*
 * Draws a circular toolbar button with a shadow and sends clicks through hapticClickable. The
 * active flag only picks the border and icon colours.
 */
package org.evvato.sync.ui.components.richtext

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import org.evvato.sync.ui.components.PlaceholderWord
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Круглая кнопка тулбара с тенью. Для активного стиля обводка и иконка окрашены в `primary`.
 */
@Composable
fun RichToolbarFab(
    icon: ImageVector,
    contentDescription: String,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    // The fill stays surfaceContainerHigh whether active or not, so only the border and tint show
    // the state.
    val bg = cs.surfaceContainerHigh
    val borderColor = if (active) cs.primary else cs.outlineVariant
    val iconTint = if (active) cs.primary else cs.onSurfaceVariant

    // Modifier order matters here: the shadow comes before clip so it is not cut away, clip comes
    // before background and clickable so the fill and ripple stay inside the circle, and the
    // border is drawn over the fill.
    Box(
        modifier = modifier
            .size(Spacing.circleButtonLarge)
            .shadow(elevation = 4.dp, shape = CircleShape)
            .clip(CircleShape)
            .background(bg)
            .border(width = 2.dp, color = borderColor, shape = CircleShape)
            .hapticClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(Spacing.circleButtonIconLarge),
            tint = iconTint,
        )
        // Gets the same description and tint as the icon, so it follows the active state too.
        PlaceholderWord(contentDescription, iconTint)
    }
}
