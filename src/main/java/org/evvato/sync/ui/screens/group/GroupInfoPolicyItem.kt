/*
 * Renders the dead-drop invite policy as one tappable card inside a lazy list: a section label,
 * then a row with a policy icon, a title and hint, and a trailing chevron. The policy is read from
 * the observed group state on each recomposition, and a tap hands off to the view model's toggle.
 * The row never changes the policy itself; it redraws once the group state emits the updated
 * group.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.data.model.Group
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard

/**
 * Dead-drop invite policy row: shows "creator only" or "anyone" and toggles the policy on tap.
 */
@Composable
internal fun LazyItemScope.GroupInfoPolicyItem(
    viewModel: GroupInfoViewModel,
    groupState: State<Group?>,
    colorScheme: ColorScheme,
) {
    SectionLabel(stringResource(R.string.dead_drop_invite_policy_label))
    Spacer(Modifier.height(8.dp))
    val group = groupState.value
    // A null group, or a group with no policy set, falls back to "creator_only", so the row shows
    // the restricted option before the group loads.
    val currentPolicy = group?.dropInvitePolicy ?: "creator_only"
    // Only the exact string "creator_only" counts as restricted; "anyone" or any other value is
    // shown as the open option.
    val isCreatorOnly = currentPolicy == "creator_only"
    // The whole card is the tap target, so tapping anywhere calls the toggle rather than just the
    // chevron.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .phantomCard(shape = cardShape)
                .hapticClickable { viewModel.toggleDropInvitePolicy() }
                .padding(Spacing.cardPaddingMedium),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            imageVector = if (isCreatorOnly) PhantomIcons.lock else PhantomIcons.globe,
            contentDescription = null,
            modifier = Modifier.size(Spacing.circleButtonIconLarge),
            tint = colorScheme.primary,
        )
        // weight(1f) gives the text column all the width left after both icons, which keeps the
        // chevron pinned to the end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = if (isCreatorOnly) stringResource(R.string.dead_drop_invite_creator_only) else stringResource(R.string.dead_drop_invite_anyone),
                color = colorScheme.onSurface,
                style = PhantomTypography.uiLabel,
            )
            Text(
                text = if (isCreatorOnly) stringResource(R.string.dead_drop_invite_creator_only_hint) else stringResource(R.string.dead_drop_invite_anyone_hint),
                color = colorScheme.onSurfaceVariant,
                style = PhantomTypography.caption,
            )
        }
        // The chevron has no content description because the title and hint texts already carry
        // the meaning for accessibility.
        Icon(
            imageVector = PhantomIcons.chevronRight,
            contentDescription = null,
            modifier = Modifier.size(Spacing.iconSmall),
            tint = colorScheme.onSurfaceVariant,
        )
    }
}
