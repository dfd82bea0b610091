/*
 * Renders the group members section as one lazy-list item: a section label, then a card holding an
 * admin-only "add member" row and every member sorted by role, with dividers between rows. The
 * class holds caller-supplied callbacks and State handles, and reading their .value inside Content
 * makes the section recompose when they change. Removing a member only assigns removeMemberTarget;
 * this code never performs the removal itself.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.evvato.sync.R
import org.evvato.sync.data.model.GroupMember
import org.evvato.sync.data.model.GroupRole
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/**
 * 群成员区（SectionLabel + 自绘虚线边框「添加成员」行 + 成员行 + 间分割线）
 */
internal class GroupInfoScreenMembersItem(
    private val onAddMember: () -> Unit,
    private val colorScheme: ColorScheme,
    private val isAdmin: State<Boolean>,
    private val members: State<List<GroupMember>>,
    private val onMemberClick: (String) -> Unit,
    private val currentUserId: State<String>,
    private val removeMemberTarget: MutableState<GroupMember?>,
) {
    /**
     * Declared as a LazyItemScope extension so it can be called only from inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.Content() {
        SectionLabel(stringResource(R.string.group_members_section))
        Spacer(Modifier.height(6.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .phantomCard(shape = cardShape),
        ) {
            // Both the add-member row and the divider under it are shown only while isAdmin is
            // true, and they appear or vanish on the next recomposition after it changes.
            if (isAdmin.value) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .hapticClickable(onClick = onAddMember)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The theme colour is copied into a local so the drawBehind lambda uses the
                    // colour read during composition.
                    val accentColor = colorScheme.primary
                    Box(
                        modifier = Modifier
                            .size(54.dp)
                            .drawBehind {
                                // Sizes are converted to pixels inside the draw scope, so the
                                // current density applies. The outline is drawn at half alpha as
                                // dashes of 6dp with 4dp gaps.
                                val strokeWidth = 1.dp.toPx()
                                val cornerRadius = 10.dp.toPx()
                                drawRoundRect(
                                    color = accentColor.copy(alpha = 0.5f),
                                    cornerRadius = CornerRadius(cornerRadius, cornerRadius),
                                    style = Stroke(
                                        width = strokeWidth,
                                        pathEffect = PathEffect.dashPathEffect(
                                            floatArrayOf(6.dp.toPx(), 4.dp.toPx()),
                                        ),
                                    ),
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The description is null because the Text beside it in the same row
                        // already labels the action.
                        Icon(
                            PhantomIcons.userPlus,
                            contentDescription = null,
                            modifier = Modifier.size(Spacing.iconSmall),
                            tint = colorScheme.primary,
                        )
                    }
                    Text(
                        text = stringResource(R.string.add_member),
                        style = PhantomTypography.uiLabelStrong,
                        color = colorScheme.primary,
                    )
                }
                // This divider separates the add row from the first member, and it is drawn even
                // when the member list is empty.
                HorizontalDivider(
                    thickness = 1.dp,
                    color = colorScheme.outlineVariant,
                    modifier = Modifier.padding(horizontal = Spacing.gap12),
                )
            }

            // remember 避免每次 recomposition 重新排序（members State 触发 recompose 时更新）

            val sortedMembers = remember(members.value) {
                // Ranks admins as 1 and members as 0. sortedByDescending is stable, so members
                // of equal rank keep their incoming order. For example,
                // [member A, admin C, member D] becomes [C, A, D]. remember compares
                // its key with equals, so the list is sorted again only when the list value
                // changes.
                members.value.sortedByDescending {
                    when (it.role) {
                        GroupRole.ADMIN -> 1
                        else -> 0
                    }
                }
            }
            // A row counts as self when its userId matches currentUserId. The self row gets a null
            // onClick, so it cannot open its own profile. onRemove is passed to every row, and
            // MemberRow receives isCurrentUserAdmin and isMe alongside it.
            sortedMembers.forEachIndexed { index, member ->
                MemberRow(
                    member = member,
                    isCurrentUserAdmin = isAdmin.value,
                    isMe = member.userId == currentUserId.value,
                    onRemove = { removeMemberTarget.value = member },
                    onClick = if (member.userId != currentUserId.value) {
                        { onMemberClick(member.userId) }
                    } else null,
                )
                // Dividers go only between rows, so none follows the last row, and a single member
                // gets none.
                if (index < sortedMembers.lastIndex) {
                    HorizontalDivider(
                        thickness = 1.dp,
                        color = colorScheme.outlineVariant,
                        modifier = Modifier.padding(horizontal = Spacing.gap12),
                    )
                }
            }
        }
    }
}
