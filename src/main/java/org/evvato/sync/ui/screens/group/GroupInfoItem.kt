/*
 * Draws the header at the top of a group screen: a large avatar, an optional camera button for
 * editing it, and a status row under it. The class holds Compose state objects, and `Content`
 * reads them during composition, so a change to any of them redraws the header. Dead Drop mode
 * swaps the member count for a fixed type label, tints the status dot and text green, and hides
 * the camera button.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.evvato.sync.R
import org.evvato.sync.data.model.Group
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.theme.PhantomColors
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Of these state objects, only `showAvatarSourceMenu` is ever written, and only to true, when the
 * camera button is tapped; this class never sets it back to false.
 */
@Suppress("ParameterWrapping", "LongParameterList", "MatchingDeclarationName")
private class GroupInfoItem(
    private val isDeadDrop: Boolean,
    private val colorScheme: ColorScheme,
    private val group: State<Group?>,
    private val isProtected: MutableState<Boolean>,
    private val isAdmin: State<Boolean>,
    private val showAvatarSourceMenu: MutableState<Boolean>,
    private val phantom: PhantomColors,
    private val memberCount: State<Int>,
) {
    /**
     * The suppression covers the literal dp sizes used below: 16, 120, 36, 2, 6 and 8.
     */
    @Suppress("MagicNumber")
    @Composable
    fun LazyItemScope.Content() {
        // Space above the avatar, so the column does not start flush against the previous list
        // item.
        Spacer(Modifier.height(16.dp))

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // `BottomEnd` alignment, together with drawing order, puts the camera button on top of
            // the avatar's bottom-right corner.
            Box(contentAlignment = Alignment.BottomEnd) {
                // While `group.value` is null, the avatar shows the name "..." and gets a null
                // `avatarUri`.
                Avatar(
                    name = group.value?.name ?: "...",
                    size = 120.dp,
                    photoUrl = group.value?.avatarUri,
                    shielded = isProtected.value,
                    isDeadDrop = isDeadDrop,
                )

                // Camera edit button for admins, hidden for Dead Drop
                if (isAdmin.value && !isDeadDrop) {
                    // The 36dp clip comes before `background`, so the fill is a circle rather than
                    // a square; the border traces the same circle.
                    Box(
                        modifier =
                            Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(colorScheme.background)
                                .border(2.dp, colorScheme.primary, CircleShape)
                                .hapticClickable { showAvatarSourceMenu.value = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = PhantomIcons.camera,
                            contentDescription = stringResource(R.string.cd_camera),
                            modifier = Modifier.size(Spacing.iconSmall),
                            tint = colorScheme.primary,
                        )
                    }
                }
            }

            // Gap between the avatar block and the status row.
            Spacer(Modifier.height(Spacing.gap12))

            // Member count row with dot
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One colour is shared by the dot and the label so the two always match.
                val statusColor = if (isDeadDrop) phantom.green else colorScheme.onSurfaceVariant
                Box(
                    modifier =
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(statusColor),
                )
                // In Dead Drop mode the label ignores `memberCount` entirely.
                Text(
                    text =
                        if (isDeadDrop) {
                            stringResource(R.string.dead_drop_type)
                        } else {
                            // The count is passed twice: the first value picks the plural form and
                            // the second fills the format argument. In English, 1 picks the
                            // singular form and 5 picks "other", which prints the number 5.
                            pluralStringResource(
                                R.plurals.members_count,
                                memberCount.value,
                                memberCount.value,
                            )
                        },
                    style = PhantomTypography.subtitle,
                    color = statusColor,
                )
            }
        }
    }
}
