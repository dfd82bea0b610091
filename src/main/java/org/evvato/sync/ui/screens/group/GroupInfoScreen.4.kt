/*
 * Draws a confirmation popup for removing a group member: a dimmed full-screen layer with a
 * centred card holding a cancel row and a destructive remove row. The caller decides when the
 * popup shows and responds through the two callbacks. Tapping the dimmed area or the cancel row
 * calls onCancel, and only the remove row calls onRemove. Colours come from the Material scheme,
 * plus the app's own palette for the red accent.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

// Popup shown before a member is removed, offering cancel and remove actions.
@Composable
private fun RemoveMemberPopup(
    memberName: String,
    onCancel: () -> Unit,
    onRemove: () -> Unit,
) {
    // Material roles supply the neutral surface, outline and primary tint. The app palette
    // supplies the red used only for the remove action.
    val colors = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors

    // Covers the screen behind the card with the background colour at 35% alpha, and any tap on
    // that scrim counts as cancelling.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.background.copy(alpha = 0.35f))
                .hapticClickable { onCancel() },
        contentAlignment = Alignment.Center,
    ) {
        // The card is fixed at 260 dp wide. Clipping before the background makes the fill follow
        // the rounded large shape, and the border reuses that shape so the outline matches the
        // corners.
        Column(
            modifier =
                Modifier
                    .width(260.dp)
                    .clip(Shapes.large)
                    .background(colors.surfaceContainer)
                    .border(1.dp, colors.outlineVariant, Shapes.large)
                    .clickable(enabled = false) {},
        ) {
            // Cancel
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .hapticClickable { onCancel() }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the text beside it already labels
                // the row. The row's click handler comes before its padding, so the whole padded
                // area responds to taps.
                Icon(
                    imageVector = PhantomIcons.x,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconSmall),
                    tint = colors.primary,
                )
                Spacer(Modifier.width(Spacing.gap12))
                Text(
                    text = stringResource(R.string.contact_cancel),
                    color = colors.onSurface,
                    style = PhantomTypography.subtitle,
                )
            }

            // A 1 dp line in the outline colour runs the full card width and separates the two
            // actions.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.outlineVariant),
            )

            // Remove
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .hapticClickable { onRemove() }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both the icon and the label are tinted red, which sets the destructive action
                // apart from the primary-tinted cancel row.
                Icon(
                    imageVector = PhantomIcons.trash2,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconSmall),
                    tint = phantom.red,
                )
                Spacer(Modifier.width(Spacing.gap12))
                Text(
                    text = stringResource(R.string.remove_member),
                    color = phantom.red,
                    style = PhantomTypography.subtitle,
                )
            }
        }
    }
}
