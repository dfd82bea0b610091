/*
 * Renders a full-width row of three equal-width buttons built from SOUND_MODES and highlights the
 * one whose key equals the selected string. SoundModeSelector keeps no state of its own: it
 * compares keys and, on a tap, passes that item's key to onSelect, so the caller must update
 * selected for the highlight to move. SoundModeButton draws a bordered card with an icon above a
 * label and picks the border, icon and text colors from its active flag.
 */
package org.evvato.sync.ui.screens.settings.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard

/**
 * Выбор звукового режима: звук / вибрация / тишина.
 * Три кнопки в одну строку с иконками, текущий выбор подсвечен primary цветом.
 */
@Composable
fun SoundModeSelector(
    selected: String,
    onSelect: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // If selected matches no key, for example "ring", no button is active. Each button gets
        // weight(1f), so the three share equally the width left after the two 6 dp gaps.
        SOUND_MODES.forEach { mode ->
            SoundModeButton(
                icon = mode.icon,
                label = stringResource(mode.labelRes),
                active = selected == mode.key,
                onClick = { onSelect(mode.key) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun SoundModeButton(
    icon: ImageVector,
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val primary = MaterialTheme.colorScheme.primary
    // Inactive icon and text use onSurfaceVariant at half alpha, while an inactive border uses
    // outlineVariant instead.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)

    // hapticClickable comes before padding, so the 10 dp vertical padding is part of the tap area.
    Box(
        modifier = modifier
            .phantomCard(
                shape = Shapes.settingsCard,
                borderWidth = 2.dp,
                borderColor = if (active) primary else MaterialTheme.colorScheme.outlineVariant
            )
            .hapticClickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy((-2).dp)
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(Spacing.iconLarge),
                tint = if (active) primary else muted
            )
            Text(
                text = label,
                color = if (active) primary else muted,
                fontSize = 10.sp,
                style = PhantomTypography.tabLabel
            )
        }
    }
}

/**
 * key is the value compared with selected and sent to onSelect, and labelRes is resolved through
 * stringResource during composition.
 */
private data class SoundModeItem(
    val key: String,
    @StringRes val labelRes: Int,
    val icon: ImageVector
)

/**
 * List order sets the left-to-right order of the buttons. Keys must stay distinct, or more than
 * one button lights up at once.
 */
private val SOUND_MODES = listOf(
    SoundModeItem("sound", R.string.sound_sound, PhantomIcons.bell),
    SoundModeItem("vibration", R.string.sound_vibration, PhantomIcons.activity),
    SoundModeItem("silent", R.string.sound_silent, PhantomIcons.bellOff)
)
