/*
 * Renders the protection status card in settings: a label, then a full-width themed card
 * holding a shield icon and the status line computed by SettingsViewModel.protectionStatus
 * (green when protected, orange when degraded or bypassed, red when down), then the same 24 dp
 * trailing gap the other sections use.
 */
package org.evvato.sync.ui.screens.settings.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.screens.settings.SettingsViewModel.ProtectionStatus
import org.evvato.sync.ui.components.PhantomSectionLabel
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.phantomCard

/**
 * Protection overview - shows protection status.
 */
@Composable
fun ProtectionSection(status: ProtectionStatus) {
    // The theme colors are read once and shared by the icon and the text, so both use the same
    // color.
    val phantom = PhantomTheme.colors
    val color = when (status) {
        ProtectionStatus.PROTECTED -> phantom.green
        ProtectionStatus.DEGRADED, ProtectionStatus.BYPASSED -> phantom.orange
        ProtectionStatus.DOWN -> phantom.red
    }

    PhantomSectionLabel(stringResource(R.string.section_protection))
    Spacer(Modifier.height(8.dp))

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .phantomCard(shape = Shapes.settingsCard)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (status == ProtectionStatus.PROTECTED) PhantomIcons.shieldCheck else PhantomIcons.shield,
            contentDescription = stringResource(R.string.cd_protection_status),
            modifier = Modifier.size(Spacing.iconSmall),
            tint = color,
        )
        Text(
            text = stringResource(
                when (status) {
                    ProtectionStatus.PROTECTED -> R.string.no_blocks_detected
                    ProtectionStatus.DEGRADED -> R.string.status_degraded
                    ProtectionStatus.BYPASSED -> R.string.status_bypassed
                    ProtectionStatus.DOWN -> R.string.status_offline
                },
            ),
            color = color,
            style = PhantomTypography.subtitle,
        )
    }

    Spacer(Modifier.height(24.dp))
}
