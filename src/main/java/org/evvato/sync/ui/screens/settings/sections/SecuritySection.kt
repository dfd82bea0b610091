/*
 * Draws the security settings block: background connection and boot start toggles (primary mode
 * only), then rows for changing the PINs and for the "How it works" cards.
 */
package org.evvato.sync.ui.screens.settings.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.components.PhantomSectionLabel
import org.evvato.sync.ui.components.PhantomToggle
import org.evvato.sync.ui.screens.settings.components.SettingsCard
import org.evvato.sync.ui.screens.settings.components.SettingsRow
import org.evvato.sync.ui.theme.PhantomTypography

/**
 * Settings → SECURITY section.
 */
@Composable
fun SecuritySection(
    backgroundConnection: Boolean,
    bootStart: Boolean,
    onBackgroundConnectionChanged: (Boolean) -> Unit,
    onBootStartChanged: (Boolean) -> Unit,
    onOpenHowItWorks: (() -> Unit)?,
    onChangePin: () -> Unit,
    isPrimary: Boolean,
) {
    PhantomSectionLabel(stringResource(R.string.section_security))
    Spacer(Modifier.height(8.dp))
    if (isPrimary) {
        SettingsCard {
            SecurityToggle(R.string.label_background_connection, R.string.hint_background_connection, backgroundConnection, onBackgroundConnectionChanged)
            Spacer(Modifier.height(12.dp))
            SecurityToggle(R.string.label_boot_start, R.string.hint_boot_start, bootStart, onBootStartChanged)
        }
        Spacer(Modifier.height(8.dp))
        SettingsRow(label = stringResource(R.string.label_change_pin), onClick = onChangePin)
        Spacer(Modifier.height(8.dp))
    }
    if (onOpenHowItWorks != null) {
        SettingsRow(label = stringResource(R.string.how_it_works_title), onClick = onOpenHowItWorks)
    }
    Spacer(Modifier.height(24.dp))
}

@Composable
private fun SecurityToggle(labelRes: Int, hintRes: Int, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(labelRes), style = PhantomTypography.uiLabelStrong, color = MaterialTheme.colorScheme.onSurface)
            Text(stringResource(hintRes), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        PhantomToggle(checked, onCheckedChange)
    }
}
