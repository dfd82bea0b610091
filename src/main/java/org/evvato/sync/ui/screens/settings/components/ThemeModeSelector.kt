/*
 * Draws a full-width row of equal-width theme buttons, one for each entry in a fixed list of light
 * and dark modes. When a button is tapped, the row passes that mode's key string to the caller.
 * The caller owns the selection: a button is highlighted only while its key equals `selected`, so
 * nothing changes until the caller passes a new value back. A key that matches no entry leaves
 * every button inactive.
 */
package org.evvato.sync.ui.screens.settings.components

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
import androidx.compose.runtime.remember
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
 * The order of this list sets the left-to-right order of the buttons, and these keys are the exact
 * strings that `onSelect` receives.
 */
private val THEME_MODES = listOf(
	ThemeModeItem(key = "light", labelRes = R.string.theme_light, icon = PhantomIcons.sun),
	ThemeModeItem(key = "dark", labelRes = R.string.theme_dark, icon = PhantomIcons.moon),
)

@Composable
fun ThemeModeSelector(
	selected: String,
	onSelect: (String) -> Unit,
) {
	Row(
		modifier = Modifier.fillMaxWidth(),
		horizontalArrangement = Arrangement.spacedBy(6.dp),
		verticalAlignment = Alignment.Top,
	) {
		THEME_MODES.forEach { mode ->
			ThemeModeButton(
				icon = mode.icon,
				label = stringResource(mode.labelRes),
				active = selected == mode.key,
				onClick = remember(onSelect, mode) { { onSelect(mode.key) } },
				modifier = Modifier.weight(1f),
			)
		}
	}
}

@Composable
private fun ThemeModeButton(
	icon: ImageVector,
	label: String,
	active: Boolean,
	onClick: () -> Unit,
	modifier: Modifier = Modifier,
) {

	val colorScheme = MaterialTheme.colorScheme
	val activeColor = colorScheme.primary
	// Inactive icon and text use the variant color at half opacity, while the active state uses
	// the full primary color.
	val inactiveColor = colorScheme.onSurfaceVariant.copy(alpha = 0.5f)

	Box(
		modifier = modifier
			.phantomCard(
				shape = Shapes.settingsCard,
				borderWidth = 2.dp,
				borderColor = if (active) activeColor else colorScheme.outlineVariant,
			)
			.hapticClickable(onClick = onClick)
			.padding(vertical = 10.dp),
		contentAlignment = Alignment.Center,
	) {
		Column(
			modifier = Modifier,
			verticalArrangement = Arrangement.spacedBy(-2.dp),
			horizontalAlignment = Alignment.CenterHorizontally,
		) {
			Icon(
				imageVector = icon,
				contentDescription = label,
				modifier = Modifier.size(Spacing.iconLarge),
				tint = if (active) activeColor else inactiveColor,
			)
			Text(
				text = label,
				style = PhantomTypography.tabLabel,
				color = if (active) activeColor else inactiveColor,
				lineHeight = 10.sp,
			)
		}
	}
}
