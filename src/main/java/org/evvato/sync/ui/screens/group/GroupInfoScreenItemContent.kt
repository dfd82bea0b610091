package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard

/**
 * Eine Item im [org.evvato.sync.ui.screens.group.GroupInfoScreen] für [items].
 * Beinhaltet die Abschnittsüberschrift sowie die Zeilen [R.string.add_member] und [R.string.participants_anonymous]
 * @param onAddMember Callback zum Hinzufügen von Mitgliedern
 * @param colorScheme ColorScheme für Farben
 */
class GroupInfoScreenItemContent(
    private val onAddMember: () -> Unit,
    private val colorScheme: ColorScheme
) : @Composable LazyItemScope.() -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed directly wherever a
     * LazyItemScope item lambda is expected. The item scope arrives as the parameter and is not
     * used.
     */
    @Composable
    override operator fun invoke(item: LazyItemScope) {
        // The label and the 8 dp spacer sit outside the card, so the heading renders above the
        // card's background and shape.
        SectionLabel(stringResource(R.string.group_members_section))
        Spacer(Modifier.height(8.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .phantomCard(cardShape),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only this row is clickable. hapticClickable comes before padding, so the 14 dp
            // vertical padding is part of the touch target.
            Row(modifier = Modifier
                .fillMaxWidth()
                .hapticClickable(onClick = onAddMember)
                .padding(
                    vertical = 14.dp,
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The description is null because the Text beside it already names the action. A
                // description here would make a screen reader announce the row twice.
                Icon(
                    PhantomIcons.userPlus,
                    contentDescription = null,
                    modifier = Modifier
                        .size(Spacing.circleButtonIconSmall),
                    tint = colorScheme.primary,
                )

                Spacer(Modifier.width(Spacing.gap8))

                Text(
                    text = stringResource(R.string.add_member),
                    style = PhantomTypography.uiLabel,
                    color = colorScheme.primary,
                )
            }

            // This draws a 1 dp divider. Padding is applied before height and background, so the
            // line is inset 14 dp on each side instead of spanning the full card width.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .height(1.dp)
                    .background(colorScheme.outlineVariant.copy(alpha = 0.3f)),
            )

            // This row has no click handler and only shows information, so it uses the muted
            // onSurfaceVariant color instead of primary.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Spacing.cardPaddingMedium),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Icon(
                    imageVector = PhantomIcons.hatGlasses,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.circleButtonIconLarge),
                    tint = colorScheme.onSurfaceVariant,
                )

                Spacer(Modifier.width(Spacing.gap8))

                Text(
                    text = stringResource(R.string.participants_anonymous),
                    style = PhantomTypography.uiLabel,
                    color = colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
