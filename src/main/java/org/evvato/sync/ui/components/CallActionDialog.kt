/*
 * Shows a modal for one contact that offers video call, audio call or cancel, with the contact's
 * avatar and name above the choices. CallActionDialog stacks the avatar, the name and three
 * full-width buttons, each drawn by the private button helper in the same onSurfaceVariant color.
 * The dialog keeps no state of its own, so the caller decides when it is shown and when it is
 * hidden.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Call action dialog.
 * Presents Video Call, Audio Call, and Cancel options.
 */
@Composable
fun CallActionDialog(
    contactName: String,
    avatarUrl: String?,
    contactId: String,
    isShielded: Boolean = true,
    isDeleted: Boolean = false,
    onAudioCall: () -> Unit,
    onVideoCall: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The modal's dismiss request and the Cancel button both call onDismiss, so they close the
    // dialog the same way. The call callbacks never call onDismiss here, so the caller must hide
    // the dialog after starting a call if it should close.
    PhantomModal(
        onDismissRequest = onDismiss,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Avatar
        Avatar(
            name = contactName,
            size = 80.dp,
            photoUrl = avatarUrl,
            userId = contactId,
            shielded = isShielded,
            deleted = isDeleted,
        )

        Spacer(Modifier.height(Spacing.gap12))

        // Name
        Text(
            text = contactName,
            style = PhantomTypography.nameInList,
            color = MaterialTheme.colorScheme.onSurface,
        )

        Spacer(Modifier.height(Spacing.gap20))

        // Video Call
        CallActionDialogButton(
            icon = PhantomIcons.video,
            label = stringResource(R.string.call_video),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            onClick = onVideoCall,
        )

        // Both gaps between the three buttons use modalButtonGap, which keeps the buttons evenly
        // spaced.
        Spacer(Modifier.height(Spacing.modalButtonGap))

        // Audio Call
        CallActionDialogButton(
            icon = PhantomIcons.phone,
            label = stringResource(R.string.call_audio),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            onClick = onAudioCall,
        )

        Spacer(Modifier.height(Spacing.modalButtonGap))

        // Cancel - styled without red danger styling
        CallActionDialogButton(
            icon = PhantomIcons.x,
            label = stringResource(R.string.cancel_action),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            onClick = onDismiss,
        )
    }
}

/**
 * Builds one outlined row with its icon and label centered. The border uses the content color at
 * 30% alpha, so it looks lighter than the text and icon.
 */
@Composable
private fun CallActionDialogButton(
    icon: ImageVector,
    label: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after the click modifier, so taps on the padding still count as clicks. The
    // 48dp minimum height matters because the content alone is shorter: a 20dp icon plus 12dp top
    // and bottom padding gives 44dp, which heightIn raises to 48dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(Shapes.medium)
            .border(2.dp, color.copy(alpha = 0.3f), Shapes.medium)
            .hapticClickable(onClick = onClick)
            .padding(horizontal = Spacing.gap16, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label text next to it already names the
        // action.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = color,
        )
        Spacer(Modifier.width(Spacing.gap8))
        Text(
            text = label,
            style = PhantomTypography.uiLabelStrong,
            color = color,
        )
    }
}
