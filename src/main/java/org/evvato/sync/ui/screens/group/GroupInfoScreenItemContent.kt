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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.evvato.sync.ui.theme.PhantomColors

/**
 * Eine Item im [org.evvato.sync.ui.screens.group.GroupInfoScreen] für [items].
 * Beinhaltet die Abschnittsüberschrift sowie die Zeilen [R.string.add_member] und [R.string.participants_anonymous]
 * @param onAddMember Callback zum Hinzufügen von Mitgliedern
 * @param colorScheme ColorScheme für Farben
 */
class GroupInfoScreenItemContent(
    private val onAddMember: () -> Unit,
    private val colorScheme: ColorScheme
) {
    /**
     * Called with the LazyItemScope of the item it fills. The item scope arrives as the parameter
     * and is not used.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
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

/*
 * Draws the danger-zone block of a group info list as a column of red tappable cards. A clear-chat
 * card always comes first, followed by either a leave card or a delete card depending on the admin
 * flag. Tapping a card starts no action itself; it only sets one of the caller-owned confirmation
 * flags to true, so the caller must show the matching dialog and reset the flag afterwards.
 * Because isAdmin is read as State, a change to it recomposes the block and swaps the second card.
 */
/**
 * Destructive group actions: clear chat for everyone, then leave the group
 * for members or delete it for admins.
 */
@Composable
fun LazyItemScope.GroupInfoItemClearWrap(
    phantom: PhantomColors,
    showClearChatConfirm: MutableState<Boolean>,
    isAdmin: State<Boolean>,
    showLeaveConfirm: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
            // Exactly two cards are always shown, never three, because the second one comes from
            // an if/else; the 8 dp spacing keeps them visually apart.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Modifier order matters here: hapticClickable sits after phantomCard and before
                // padding, so the whole card, padding included, is the touch area. heightIn keeps
                // the tap target at least 48 dp tall even when the label is short.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .phantomCard(cardShape, 2.dp, phantom.red.copy(alpha = 0.4f))
                        .hapticClickable { showClearChatConfirm.value = true }
                        .heightIn(min = 48.dp)
                        .padding(Spacing.cardPaddingMedium),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The icon gets a null content description because it is decorative; the text
                    // label beside it already names the action for screen readers.
                    Icon(
                        imageVector = PhantomIcons.trash2,
                        contentDescription = null,
                        modifier = Modifier.size(Spacing.circleButtonIconSmall),
                        tint = phantom.red.copy(alpha = 0.6f),
                    )
                    // The fixed gap separates icon and label, and the row's centered arrangement
                    // places both as one group in the middle of the card.
                    Spacer(modifier = Modifier.width(Spacing.gap8))
                    // The label uses the same 0.6 alpha red as the icon, while the card border
                    // uses 0.4, so the outline stays fainter than the content.
                    Text(
                        text = stringResource(R.string.clear_group_chat),
                        color = phantom.red.copy(alpha = 0.6f),
                        style = PhantomTypography.uiLabelStrong,
                    )
                }
                // Non-admins can only leave and admins can only delete, never both. Recomposition
                // follows isAdmin.value, so losing admin rights turns the delete card into a leave
                // card without the caller doing anything else.
                if (!isAdmin.value) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .phantomCard(cardShape, 2.dp, phantom.red.copy(alpha = 0.4f))
                            .hapticClickable { showLeaveConfirm.value = true }
                            .heightIn(min = 48.dp)
                            .padding(Spacing.cardPaddingMedium),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // A logOut icon marks leaving, while both the clear and delete cards use
                        // trash2.
                        Icon(
                            imageVector = PhantomIcons.logOut,
                            contentDescription = null,
                            modifier = Modifier.size(Spacing.circleButtonIconSmall),
                            tint = phantom.red.copy(alpha = 0.6f),
                        )
                        Spacer(modifier = Modifier.width(Spacing.gap8))
                        Text(
                            text = stringResource(R.string.leave_group),
                            color = phantom.red.copy(alpha = 0.6f),
                            style = PhantomTypography.uiLabelStrong,
                        )
                    }
                } else {
                    // The admin card is styled the same as the other cards, but it sets
                    // showDeleteConfirm, so deletion goes through its own confirmation, separate
                    // from leaving.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .phantomCard(cardShape, 2.dp, phantom.red.copy(alpha = 0.4f))
                            .hapticClickable { showDeleteConfirm.value = true }
                            .heightIn(min = 48.dp)
                            .padding(Spacing.cardPaddingMedium),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        Icon(
                            imageVector = PhantomIcons.trash2,
                            contentDescription = null,
                            modifier = Modifier.size(Spacing.circleButtonIconSmall),
                            tint = phantom.red.copy(alpha = 0.6f),
                        )
                        Spacer(modifier = Modifier.width(Spacing.gap8))
                        // The delete label has the same dimmed red and strong label style as its
                        // siblings, which keeps the three destructive cards looking alike.
                        Text(
                            text = stringResource(R.string.delete_group),
                            color = phantom.red.copy(alpha = 0.6f),
                            style = PhantomTypography.uiLabelStrong,
                        )
                    }
                }
            }
}
