/*
 * Shows the theme label and a mode selector, using the same 8dp and 24dp spacing as the storage
 * section.
 */
package org.evvato.sync.ui.screens.settings.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.evvato.sync.ui.components.PhantomSectionLabel
import org.evvato.sync.ui.screens.settings.components.ThemeModeSelector
import org.evvato.sync.R
import androidx.compose.ui.res.stringResource

@Composable
fun ThemeSection(themeMode: String, onThemeModeChange: (String) -> Unit) {
    PhantomSectionLabel(stringResource(R.string.section_theme))
    Spacer(Modifier.height(8.dp))
    // The selector only reports a choice through onThemeModeChange. The shown mode changes only
    // when the caller passes a new themeMode.
    ThemeModeSelector(
        selected = themeMode,
        onSelect = onThemeModeChange
    )
    Spacer(Modifier.height(24.dp))
}
