package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.evvato.sync.R
import org.evvato.sync.data.model.Group
import org.evvato.sync.ui.components.AddGroupButton
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.PhantomEmptyState
import org.evvato.sync.ui.components.SearchBar
import org.evvato.sync.ui.components.common.ContactListItemRow
import org.evvato.sync.ui.screens.chat.DeleteConfirmationDialog
import org.evvato.sync.ui.screens.chat.ListSelectionHeader
import org.evvato.sync.ui.theme.LocalBottomContentPadding
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing

// ── Group List ───────────────────────────────────────────────

@Composable
fun GroupListScreen(
    onOpenGroupDialog: (String) -> Unit,
    onCreateGroup: () -> Unit,
    modifier: Modifier = Modifier,
    topContentPadding: Dp = 0.dp,
    selectionMode: Boolean = false,
    onSelectionModeChange: (Boolean) -> Unit = {},
    viewModel: GroupListViewModel = hiltViewModel(),
) {
    val groups by viewModel.groups.collectAsState()
    val bottomPadding = LocalBottomContentPadding.current
    // Selection is local UI state, cleared on cancel and after a confirmed delete.
    var selectedIds by remember { mutableStateOf(setOf<String>()) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (selectionMode) {
            ListSelectionHeader(
                selectedCount = selectedIds.size,
                onDismiss = { onSelectionModeChange(false); selectedIds = emptySet() },
                onDelete = { showDeleteDialog = true },
                modifier = Modifier.statusBarsPadding()
            )
            GlowDivider()
        }

        if (groups.isEmpty()) {
            PhantomEmptyState(
                icon = PhantomIcons.users,
                message = stringResource(R.string.no_groups_yet),
                modifier = Modifier.padding(top = if (selectionMode) 0.dp else topContentPadding)
            )
        } else {
            LazyColumn(contentPadding = PaddingValues(top = if (selectionMode) 0.dp else topContentPadding, bottom = bottomPadding)) {
                items(
                    items = groups,
                    key = { it.id },
                    contentType = { "group" }
                ) { group ->
                    GroupItem(
                        group = group,
                        isSelected = selectedIds.contains(group.id),
                        selectionMode = selectionMode,
                        onClick = {
                            if (selectionMode) {
                                selectedIds = if (selectedIds.contains(group.id)) selectedIds - group.id
                                else selectedIds + group.id
                            } else {
                                onOpenGroupDialog(group.id)
                            }
                        },
                        onLongClick = {
                            // A long press starts selection with the pressed group selected.
                            if (!selectionMode) selectedIds = setOf(group.id)
                            onSelectionModeChange(true)
                        }
                    )
                }
            }
        }
    }

    if (showDeleteDialog) {
        DeleteConfirmationDialog(
            title = pluralStringResource(R.plurals.delete_selected_groups, selectedIds.size, selectedIds.size),
            onConfirm = {
                viewModel.deleteGroups(selectedIds)
                showDeleteDialog = false
                onSelectionModeChange(false)
                selectedIds = emptySet()
            },
            onDismiss = { showDeleteDialog = false }
        )
    }
}

// ── Group Item ───────────────────────────────────────────────

@Composable
private fun GroupItem(
    group: Group,
    isSelected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    ContactListItemRow(
        name = group.name,
        onClick = onClick,
        isSelected = isSelected,
        selectionMode = selectionMode,
        onLongClick = onLongClick,
        avatar = {
            Avatar(
                name = group.name,
                photoUrl = group.avatarUri,
                shielded = group.isProtected,
                isDeadDrop = group.isDeadDrop
            )
        },
        subtitle = {
            Text(
                text = if (group.isDeadDrop) stringResource(R.string.dead_drop)
                else stringResource(if (group.isProtected) R.string.group_protected else R.string.group_open),
                color = colorScheme.onSurfaceVariant,
                style = PhantomTypography.subtitle
            )
        },
        trailing = if (group.unreadCount > 0) {
            {
                Text(
                    if (group.unreadCount > 99) "99+" else group.unreadCount.toString(),
                    style = PhantomTypography.monoMicro,
                    color = colorScheme.onError,
                    modifier = Modifier
                        .background(PhantomTheme.colors.red, Shapes.badgePill)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        } else null
    )
}

// ── Group List Header ────────────────────────────────────────

@Composable
fun GroupListHeader(
    query: String,
    onQueryChange: (String) -> Unit,
    onCreateGroup: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Spacing.topHeaderHeight)
            .padding(horizontal = Spacing.screenHorizontal),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SearchBar(
            query = query,
            onQueryChange = onQueryChange,
            placeholder = stringResource(R.string.search_groups),
            modifier = Modifier.weight(1f),
        )
        AddGroupButton(onCreateGroup)
    }
    GlowDivider()
}
