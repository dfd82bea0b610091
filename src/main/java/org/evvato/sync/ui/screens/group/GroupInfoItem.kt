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
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.evvato.sync.ui.screens.chat.DeleteConfirmationDialog
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.phantomCard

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

/*
 * Renders the group-type section of a group info list: a label, a two-segment toggle between
 * protected and open, a confirmation dialog and a hint caption. The caller owns isProtected and
 * showMakeOpenConfirm, and this composable writes both. A tap on Protected sets isProtected at
 * once and then calls viewModel.toggleProtected(). A tap on Open only raises showMakeOpenConfirm,
 * and the state flips when the dialog is confirmed. Both segments read isAdmin, so non-admins see
 * a dimmed, inert row.
 */
// ── Type toggle ─────────────────────────────────────────────────────────────

@Composable
internal fun LazyItemScope.GroupInfoItem(
    isProtected: MutableState<Boolean>,
    viewModel: GroupInfoViewModel,
    colorScheme: ColorScheme,
    isAdmin: State<Boolean>,
    phantom: PhantomColors,
    showMakeOpenConfirm: MutableState<Boolean>,
) {
    SectionLabel(stringResource(R.string.group_type_section))

    Spacer(Modifier.height(8.dp))

    // Dimming applies to the whole row but does not block input. Each segment gates its own clicks
    // on isAdmin.value, so the two must keep reading the same flag.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .phantomCard(shape = cardShape)
            .padding(4.dp)
            .then(if (!isAdmin.value) Modifier.alpha(0.5f) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A selected segment gets a 2dp colored border, a tinted icon and label, and SemiBold
        // weight. An unselected one gets a 0dp transparent border and onSurfaceVariant.
        val protectedBorderColor =
            if (isProtected.value) phantom.green else Color.Transparent
        val protectedContentColor =
            if (isProtected.value) phantom.green else colorScheme.onSurfaceVariant
        val protectedFontWeight =
            if (isProtected.value) FontWeight.SemiBold else FontWeight.Normal
        // Clickable only for an admin while the group is open, so tapping the already active side
        // never calls toggleProtected. isProtected is set before the view model call so the
        // highlight moves at once. toggleProtected takes no target value, so this enabled check is
        // what ties the call to a real change of state.
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(Shapes.buttonNested)
                .background(colorScheme.surfaceContainer.copy(alpha = 0.7f))
                .border(
                    width = if (isProtected.value) 2.dp else 0.dp,
                    color = protectedBorderColor,
                    shape = Shapes.buttonNested,
                )
                .hapticClickable(
                    enabled = isAdmin.value && !isProtected.value,
                    onClick = {
                        isProtected.value = true
                        viewModel.toggleProtected()
                    },
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // contentDescription is null because the Text beside the icon already names the
                // option.
                Icon(
                    PhantomIcons.shield,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = protectedContentColor,
                )
                Text(
                    text = stringResource(R.string.group_protected),
                    color = protectedContentColor,
                    style = PhantomTypography.actionButton.copy(fontWeight = protectedFontWeight),
                )
            }
        }

        // These values mirror the protected styling with the condition inverted, so exactly one
        // segment is highlighted at any time.
        val openBorderColor =
            if (!isProtected.value) phantom.orange else Color.Transparent
        val openContentColor =
            if (!isProtected.value) phantom.orange else colorScheme.onSurfaceVariant
        val openFontWeight =
            if (!isProtected.value) FontWeight.SemiBold else FontWeight.Normal
        // Enabled only for an admin while the group is protected. The click leaves isProtected
        // alone and only raises showMakeOpenConfirm, so the switch waits for the dialog.
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(Shapes.buttonNested)
                .background(colorScheme.surfaceContainer.copy(alpha = 0.7f))
                .border(
                    width = if (!isProtected.value) 2.dp else 0.dp,
                    color = openBorderColor,
                    shape = Shapes.buttonNested,
                )
                .hapticClickable(
                    enabled = isAdmin.value && isProtected.value,
                    onClick = { showMakeOpenConfirm.value = true },
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    PhantomIcons.globe,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = openContentColor,
                )
                Text(
                    text = stringResource(R.string.group_open),
                    color = openContentColor,
                    style = PhantomTypography.actionButton.copy(fontWeight = openFontWeight),
                )
            }
        }
    }

    // Both callbacks clear showMakeOpenConfirm, which removes the dialog on the next
    // recomposition. Only onConfirm changes state. For example, an admin taps Open, the flag
    // becomes true and the dialog appears. Confirm sets the flag false, sets isProtected false and
    // calls toggleProtected once. Dismiss leaves the group protected.
    if (showMakeOpenConfirm.value) {
        DeleteConfirmationDialog(
            title = stringResource(R.string.make_group_open_title),
            body = stringResource(R.string.make_group_open_body),
            confirmLabel = stringResource(R.string.make_group_open_action),
            onConfirm = {
                showMakeOpenConfirm.value = false
                isProtected.value = false
                viewModel.toggleProtected()
            },
            onDismiss = { showMakeOpenConfirm.value = false },
            isDestructive = false,
        )
    }

    // The gap sits below the toggle row or the dialog, so the caption stays directly under the
    // segments.
    Spacer(Modifier.height(6.dp))
    // The caption reads the same isProtected value as the segments, so it changes together with
    // the optimistic update.
    Text(
        text = if (isProtected.value) stringResource(R.string.protected_hint)
        else stringResource(R.string.open_hint),
        modifier = Modifier.padding(start = 4.dp),
        color = colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
        fontSize = 14.sp,
        style = PhantomTypography.caption,
    )

}
