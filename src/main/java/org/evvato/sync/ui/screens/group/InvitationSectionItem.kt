/*
 * Shows a fixed, non-interactive card saying that only group admins can invite members. Calling
 * the instance as a composable draws a section label, a gap, then a row with a shield icon, two
 * lines of text and a small lock icon. Nothing here reads group data, so the content changes only
 * with the constructor's ColorScheme and the localized strings.
 */
package org.evvato.sync.ui.screens.group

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
import org.evvato.sync.ui.theme.phantomCard
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

// Lazy list item describing the group's invitation policy (admin-only invites).
internal class InvitationSectionItem(
    private val colorScheme: ColorScheme,
) {
    /**
     * As an operator invoke, the instance is called like a function, and it must run inside
     * composition because stringResource needs it.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionLabel(stringResource(R.string.invitation_section))
        Spacer(Modifier.height(8.dp))

        // The padding comes after phantomCard, so the space falls inside the card surface, not
        // around it.
        Row(
            Modifier
                .fillMaxWidth()
                .phantomCard(cardShape)
                .padding(Spacing.cardPaddingMedium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null contentDescription makes accessibility services skip this icon, and the
            // texts beside it carry the meaning.
            Icon(
                imageVector = PhantomIcons.shieldCheck,
                contentDescription = null,
                modifier = Modifier.size(Spacing.circleButtonIconLarge),
                tint = colorScheme.primary,
            )
            Spacer(Modifier.width(Spacing.gap12))
            // weight(1f) gives the text column all the width left over after both icons and the
            // gap, which keeps the lock icon at the trailing edge.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.group_admin_only),
                    color = colorScheme.onSurface,
                    style = PhantomTypography.uiLabelStrong,
                )
                Text(
                    stringResource(R.string.invite_only_hint),
                    color = colorScheme.onSurfaceVariant,
                    style = PhantomTypography.caption,
                )
            }
            Icon(
                imageVector = PhantomIcons.lock,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colorScheme.onSurfaceVariant,
            )
        }
    }
}
