/*
 * Renders the settings notifications block: a label, an 8 dp gap, a SoundModeSelector, and the
 * same 24 dp of trailing space the other sections use.
 */
package org.evvato.sync.ui.screens.settings.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.components.PhantomSectionLabel
import org.evvato.sync.ui.screens.settings.components.SoundModeSelector

@Composable
fun NotificationsSection(
    soundMode: String,
    onSoundModeChange: (String) -> Unit,
) {
    PhantomSectionLabel(stringResource(R.string.section_notifications))
    Spacer(Modifier.height(8.dp))
    // The selector shows the sound mode it is passed and reports changes through
    // onSoundModeChange, so the caller must store the new value and pass it back.
    SoundModeSelector(soundMode, onSoundModeChange)
    Spacer(Modifier.height(24.dp))
}
