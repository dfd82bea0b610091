/*
 * Renders one card-styled row of equal-width buttons, one per entry in APP_LOCK_OPTIONS, and
 * highlights the button whose millisecond value equals selected. A tap passes that option's value
 * to onSelect. The composable keeps no selection state of its own, so the highlight moves only
 * when the caller passes the new value back in as selected.
 */
package org.evvato.sync.ui.screens.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes

/**
 * value is the millisecond amount that is compared with selected and handed to onSelect. labelRes
 * is a string resource id that is resolved on each composition.
 */
private data class AppLockDelayOption(val value: Long, val labelRes: Int)

/**
 * List order sets the left-to-right button order. The values are 0, 60,000, 300,000 and 900,000
 * ms.
 */
private val APP_LOCK_OPTIONS = listOf(
    AppLockDelayOption(0L, R.string.app_lock_immediate),
    AppLockDelayOption(60_000L, R.string.app_lock_1m),
    AppLockDelayOption(5 * 60_000L, R.string.app_lock_5m),
    AppLockDelayOption(15 * 60_000L, R.string.app_lock_15m),
)

@Composable
fun AppLockDelaySelector(
    selected: Long,
    onSelect: (Long) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantomColors = PhantomTheme.colors

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .phantomCard(shape = Shapes.settingsCard)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        APP_LOCK_OPTIONS.forEach { option ->
            val isSelected = selected == option.value
            val borderColor = if (isSelected) phantomColors.green else Color.Transparent
            val textColor = if (isSelected) phantomColors.green else colorScheme.onSurfaceVariant
            val fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal

            // weight(1f) gives each option an equal share of the row's width after the 4.dp
            // padding and gaps. The click lambda is remembered per onSelect and option, so each
            // recomposition reuses the same instance until either of them changes.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(Shapes.buttonNested)
                    .background(colorScheme.surfaceContainer.copy(alpha = 0.7f))
                    .border(
                        width = if (isSelected) 2.dp else 0.dp,
                        color = borderColor,
                        shape = Shapes.buttonNested,
                    )
                    .hapticClickable(onClick = remember(onSelect, option) { { onSelect(option.value) } }),
                contentAlignment = Alignment.Center,
            ) {
                // Only the selected label turns green and semibold, matching the green 2.dp border
                // drawn on its box.
                Text(
                    text = stringResource(option.labelRes),
                    color = textColor,
                    style = PhantomTypography.actionButton.copy(fontWeight = fontWeight),
                )
            }
        }
    }
}
