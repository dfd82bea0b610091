/*
 * Renders the settings footer: after a Spacing.gap16 gap, a centered version string from resources
 * and then a fainter centered build stamp, in the monoSmall and monoMicro text styles.
 */
package org.evvato.sync.ui.screens.settings.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

@Composable
fun SettingsFooter() {
    val colorScheme = MaterialTheme.colorScheme

    Spacer(Modifier.height(Spacing.gap16))
    Text(
        text = stringResource(R.string.footer_version),
        modifier = Modifier.fillMaxWidth(),
        color = colorScheme.onSurfaceVariant,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        style = PhantomTypography.monoSmall,
    )
    // The condition tests a constant literal that is not empty, so the build line is always shown.
    if ("20.06.2026 19:46".isNotEmpty()) {
        Text(
            text = "Build: 20.06.2026 19:46 WITA",
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            color = colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            style = PhantomTypography.monoMicro,
        )
    }
}
