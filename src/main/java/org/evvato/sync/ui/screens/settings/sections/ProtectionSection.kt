/*
 * Renders a fixed protection status card in settings: a label, then a full-width themed card
 * holding a green shield icon and a status line, then the same 24 dp trailing gap the other
 * sections use. It takes no parameters and reads no state, so the card always shows the same text
 * whatever the app is doing.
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
fun ProtectionSection() {
    // The theme colors are read once and shared by the icon and the text, so both use the same
    // green.
    val phantom = PhantomTheme.colors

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
            PhantomIcons.shieldCheck,
            contentDescription = stringResource(R.string.cd_protection_status),
            modifier = Modifier.size(Spacing.iconSmall),
            tint = phantom.green,
        )
        Text(
            text = stringResource(R.string.no_blocks_detected),
            color = phantom.green,
            style = PhantomTypography.subtitle,
        )
    }

    Spacer(Modifier.height(24.dp))
}
