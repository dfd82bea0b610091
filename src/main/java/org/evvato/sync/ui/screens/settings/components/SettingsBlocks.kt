package org.evvato.sync.ui.screens.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard

/** Rounded card holding one settings group. */
@Composable
fun SettingsCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth().phantomCard(Shapes.settingsCard).padding(Spacing.cardPaddingMedium), content = content)
}

/** Tappable settings row: an accent bar on the left edge, the label, and a chevron. */
@Composable
fun SettingsRow(
    label: String,
    onClick: () -> Unit,
    labelColor: Color = MaterialTheme.colorScheme.onSurface,
    accentColor: Color = MaterialTheme.colorScheme.primary,
    accentBarWidth: Dp = 0.dp,
) {
    Row(
        Modifier.fillMaxWidth().height(52.dp).phantomCard(Shapes.settingsCard).hapticClickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(accentBarWidth).fillMaxHeight().background(accentColor))
        Text(label, style = PhantomTypography.uiLabelStrong, color = labelColor, modifier = Modifier.weight(1f).padding(horizontal = Spacing.cardPaddingMedium))
        Icon(PhantomIcons.chevronRight, null, Modifier.padding(end = Spacing.cardPaddingMedium).size(Spacing.iconSmall), tint = accentColor)
    }
}

/** Full-width outlined action: icon and label in [accentColor]. */
@Composable
fun ActionButton(icon: ImageVector, label: String, accentColor: Color, borderColor: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(48.dp).phantomCard(Shapes.button, borderColor = borderColor).hapticClickable(onClick = onClick)
            .padding(horizontal = Spacing.gap16),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap8),
    ) {
        Icon(icon, null, Modifier.size(Spacing.iconSmall), tint = accentColor)
        Text(label, style = PhantomTypography.actionButton, color = accentColor)
    }
}
