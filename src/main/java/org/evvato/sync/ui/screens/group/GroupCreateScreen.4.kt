/*
 * Draws one tappable contact row for a selection list. The caller owns the selection state: it
 * passes it in as isSelected and gets taps through onClick, so the row keeps no state of its own
 * and redraws whenever isSelected changes.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.evvato.sync.data.model.Contact
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

// A single selectable contact row: avatar, name, and a selection circle
// that shows a check mark when the contact is chosen.
@Composable
private fun ContactSelectItem(
    contact: Contact,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // The clickable modifier comes before padding, so the padded area also responds to taps and
    // the whole row width acts as the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .hapticClickable(onClick = onClick)
            .padding(
                horizontal = Spacing.listItemHorizontal,
                vertical = Spacing.contactPickerVertical
            ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap12),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The display name is alias when non-null and otherwise nickname, the same rule as the
        // text label, so the avatar and label always show the same name.
        Avatar(
            name = contact.alias ?: contact.nickname,
            size = 54.dp,
            isOnline = contact.isOnline,
            photoUrl = contact.avatarUri,
            userId = contact.userId,
            shielded = contact.isShielded,
        )

        // weight(1f) gives the name all width left after the 54dp avatar and 22dp circle, pushing
        // the circle to the row's far edge.
        Text(
            text = contact.alias ?: contact.nickname,
            style = PhantomTypography.nameInList,
            color = cs.onSurface,
            modifier = Modifier.weight(1f),
        )

        // Custom selection indicator
        val ext = PhantomTheme.colors
        // clip comes before background so the fill is circular; unselected adds a 2dp outline over
        // a 70%-alpha fill, while selected uses the solid green fill and then() appends an empty
        // Modifier, leaving the chain unchanged.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(
                    if (isSelected) ext.green
                    else cs.surfaceContainerHigh.copy(alpha = 0.7f)
                )
                .then(
                    if (!isSelected) Modifier.border(2.dp, cs.outlineVariant, CircleShape)
                    else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            if (isSelected) {
                // The 14dp icon is centered in the 22dp circle, leaving 4dp on each side; it has
                // no content description.
                Icon(
                    imageVector = PhantomIcons.check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = cs.onSurface
                )
            }
        }
    }
}
