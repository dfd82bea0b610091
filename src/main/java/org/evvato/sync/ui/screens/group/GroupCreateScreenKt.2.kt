/*
 * Provides two small Compose pieces: a stateless toggle chip showing an icon and a label, and a
 * centered line of muted text. The toggle does not hold its own state. The caller passes isActive
 * and flips it from onClick. That one flag picks both the border color and the color of the icon
 * and text.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.withHexAlpha

/**
 * Only the look changes with isActive: the height, shape and background stay the same in both
 * states.
 */
@Composable
private fun ToggleButton(
    icon: ImageVector,
    label: String,
    isActive: Boolean,
    activeColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = Shapes.medium
    val bgColor = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.7f)
    // When active, the border is activeColor adjusted by withHexAlpha(96), while the content uses
    // activeColor unchanged. When inactive, both fall back to theme colors.
    val borderColor = if (isActive) activeColor.withHexAlpha(96) else MaterialTheme.colorScheme.outlineVariant
    val contentColor = if (isActive) activeColor else MaterialTheme.colorScheme.onSurfaceVariant

    Row(
        modifier = modifier
            .height(48.dp)
            .clip(shape)
            .background(bgColor, shape)
            .border(2.dp, borderColor, shape)
            .hapticClickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the Text next to it already names the control.
        Icon(icon, null, Modifier.size(Spacing.iconSmall), tint = contentColor)
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = contentColor,
            style = PhantomTypography.caption.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

@Composable
internal fun InfoText(text: String) {
    // fillMaxWidth lets TextAlign.Center center the text across the parent's width rather than
    // within the text's own width.
    Text(
        text = text,
        style = PhantomTypography.tabLabel,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
    )
}
