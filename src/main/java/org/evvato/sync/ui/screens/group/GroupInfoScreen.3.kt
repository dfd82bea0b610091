/*
 * Builds one member entry from a GroupMember and two caller flags, isMe and isCurrentUserAdmin,
 * which decide the name label, the subtitle and whether a remove action appears. Taps are only
 * reported through the onClick and onRemove callbacks, and the row itself keeps no state.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.data.model.GroupMember
import org.evvato.sync.data.model.GroupRole
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard
import org.evvato.sync.ui.theme.withHexAlpha
import org.evvato.sync.util.PresenceFormatter

// Draws one member row of the group info screen: avatar, name, role or presence line,
// and a remove action for admins.
@Composable
private fun MemberRow(
    member: GroupMember,
    isCurrentUserAdmin: Boolean,
    isMe: Boolean,
    onRemove: () -> Unit,
    onClick: (() -> Unit)? = null,
) {
    // Theme colors are read once here and reused below for the crown tint, the compromised
    // warning, the online subtitle and the remove button.
    val phantom = PhantomTheme.colors
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) Modifier.hapticClickable(onClick = onClick) else Modifier
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            name = member.nickname,
            size = 54.dp,
            isOnline = member.isOnline,
            photoUrl = member.avatarUri,
            userId = member.userId,
            compromised = member.compromised,
        )

        Spacer(Modifier.width(Spacing.gap12))

        // weight(1f) gives the text column all the width left after the avatar, which pushes the
        // remove button to the far end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For the viewer's own row, the nickname is passed into the you_label format
                // string rather than shown on its own.
                Text(
                    text = if (isMe) stringResource(R.string.you_label, member.nickname) else member.nickname,
                    color = colorScheme.onSurface, style = PhantomTypography.uiLabelStrong,
                )
                if (member.role == GroupRole.ADMIN) {
                    Icon(PhantomIcons.crown, stringResource(R.string.admin_label), Modifier.size(14.dp), tint = phantom.orange)
                }
            }
            // A compromised member gets a red warning in place of the whole role and presence
            // line, so presence is never shown for such a member.
            if (member.compromised) {
                Text(stringResource(R.string.compromised_group_member), color = phantom.red, style = PhantomTypography.caption)
            } else {
                val role = if (member.role == GroupRole.ADMIN) stringResource(R.string.admin_label) else stringResource(R.string.member_label)
                val ctx = LocalContext.current
                // Presence is left empty for the viewer's own row, so the subtitle is just the
                // role, for example "Member". For an online admin, it becomes the role, a
                // separator and the presence text.
                val presence = if (isMe) "" else PresenceFormatter.format(ctx, member.isOnline, member.lastSeen)
                val sub = if (presence.isNotEmpty()) "$role · $presence" else role
                // The whole subtitle turns green when the member is online, including the role
                // text.
                Text(
                    text = sub,
                    color = if (member.isOnline) phantom.green else colorScheme.onSurfaceVariant,
                    style = PhantomTypography.subtitle,
                )
            }
        }

        // The remove action appears only when the viewer is an admin, the row is not their own and
        // the member is not an admin, so this row never offers to remove an admin.
        if (isCurrentUserAdmin && !isMe && member.role != GroupRole.ADMIN) {
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .phantomCard(
                        shape = Shapes.button,
                        borderWidth = 2.dp,
                        borderColor = phantom.red.withHexAlpha(96),
                    )
                    .hapticClickable(onClick = onRemove)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource(R.string.remove_member), color = phantom.red, style = PhantomTypography.actionButton)
            }
        }
    }
}
