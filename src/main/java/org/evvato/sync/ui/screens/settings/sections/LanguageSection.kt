/*
 * Renders the settings language block: a label, an 8 dp gap, a LanguageGrid, and 24 dp of trailing
 * space before the next section.
 */
package org.evvato.sync.ui.screens.settings.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.screens.settings.components.LanguageGrid
import org.evvato.sync.ui.components.PhantomSectionLabel

@Composable
fun LanguageSection(
    language: String,
    onLanguageSelect: (String) -> Unit,
) {
    PhantomSectionLabel(stringResource(R.string.section_language))
    Spacer(Modifier.height(8.dp))
    // The section keeps no state: the grid shows the language it is given and passes the user's
    // choice back to the caller.
    LanguageGrid(language, onLanguageSelect)
    Spacer(Modifier.height(24.dp))
}
