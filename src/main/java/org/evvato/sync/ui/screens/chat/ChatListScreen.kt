package org.evvato.sync.ui.screens.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.evvato.sync.R
import org.evvato.sync.data.repository.AppMode
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.PhantomEmptyState
import org.evvato.sync.ui.components.SearchBar
import org.evvato.sync.ui.components.SearchButton
import org.evvato.sync.ui.components.common.ContactListItemRow
import org.evvato.sync.ui.theme.LocalBottomContentPadding
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

// ── Chat List ────────────────────────────────────────────────

/**
 * The Chats tab: chats with their preview and unread count, the archived folder, message search
 * results while a query is typed, and a selection mode (long press) to archive or delete chats.
 * The search field and connection banner live in the top bar ([ChatListHeader]).
 */
@Composable
fun ChatListScreen(
    onOpenDialog: (String) -> Unit,
    modifier: Modifier = Modifier,
    topContentPadding: Dp = 0.dp,
    searchExpanded: Boolean = false,
    onSelectionModeChanged: (Boolean) -> Unit = {},
    viewModel: ChatListViewModel = hiltViewModel(),
) {
    val chats by viewModel.chats.collectAsState()
    val archivedChats by viewModel.archivedChats.collectAsState()
    val query by viewModel.currentQuery.collectAsState()
    val messageResults by viewModel.messageSearchResults.collectAsState()
    val appMode by viewModel.sessionState.appMode.collectAsState()
    val isGuestMode = appMode == AppMode.GUEST
    val bottomPadding = LocalBottomContentPadding.current
    var showArchived by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf(setOf<String>()) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    val selectionMode = selectedIds.isNotEmpty()
    LaunchedEffect(selectionMode) { onSelectionModeChanged(selectionMode) }
    // Search covers the main list; the archived folder is listed as it is.
    val searching = searchExpanded && query.isNotBlank()
    val visible = if (showArchived) archivedChats else chats

    Column(modifier = modifier.fillMaxSize()) {
        if (selectionMode) {
            ListSelectionHeader(
                selectedCount = selectedIds.size,
                onDismiss = { selectedIds = emptySet() },
                onDelete = { showDeleteDialog = true },
                modifier = Modifier.statusBarsPadding(),
            )
            Text(
                stringResource(if (showArchived) R.string.unarchive_chat else R.string.archive_chat),
                style = PhantomTypography.actionButton,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .hapticClickable {
                        selectedIds.forEach {
                            if (showArchived) viewModel.unarchiveContact(it) else viewModel.archiveContact(it)
                        }
                        selectedIds = emptySet()
                    }
                    .padding(horizontal = Spacing.screenHorizontal, vertical = Spacing.gap8),
            )
            GlowDivider()
        }
        if (chats.isEmpty() && archivedChats.isEmpty() && messageResults.isEmpty()) {
            PhantomEmptyState(
                icon = PhantomIcons.messageSquare,
                message = stringResource(R.string.no_chats_yet),
                modifier = Modifier.padding(top = topContentPadding),
            )
        } else {
            LazyColumn(
                contentPadding = PaddingValues(top = if (selectionMode) 0.dp else topContentPadding, bottom = bottomPadding),
            ) {
                if (showArchived) {
                    item(key = "archive_back") {
                        FolderRow(stringResource(R.string.archive_folder)) { showArchived = false; selectedIds = emptySet() }
                    }
                } else if (archivedChats.isNotEmpty() && !searching) {
                    item(key = "archive_folder") {
                        FolderRow(stringResource(R.string.archive_folder_count, archivedChats.size)) {
                            showArchived = true; selectedIds = emptySet()
                        }
                    }
                }
                items(items = visible, key = { it.contactId }, contentType = { "chat" }) { chat ->
                    ChatRow(
                        chat = chat,
                        isGuestMode = isGuestMode,
                        isSelected = chat.contactId in selectedIds,
                        selectionMode = selectionMode,
                        onClick = {
                            if (selectionMode) {
                                selectedIds = if (chat.contactId in selectedIds) selectedIds - chat.contactId
                                else selectedIds + chat.contactId
                            } else {
                                onOpenDialog(chat.contactId)
                            }
                        },
                        onLongClick = { selectedIds = selectedIds + chat.contactId },
                    )
                }
                if (searching && messageResults.isNotEmpty() && !showArchived) {
                    item(key = "messages_header") {
                        Text(
                            stringResource(R.string.search_messages_section),
                            style = PhantomTypography.caption,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = Spacing.screenHorizontal, vertical = 6.dp),
                        )
                    }
                    items(items = messageResults, key = { "m_${it.messageId}" }) { result ->
                        // Only 1:1 results open from here: this tab opens dialogs by contact id.
                        ContactListItemRow(
                            name = result.chatName,
                            onClick = { if (!result.isGroup) onOpenDialog(result.chatId) },
                            avatar = {
                                Avatar(name = result.chatName, photoUrl = result.avatarUri, userId = result.chatId, size = Spacing.avatarMedium)
                            },
                            subtitle = {
                                Text(result.snippet, style = PhantomTypography.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            },
                        )
                    }
                }
            }
        }
    }

    if (showDeleteDialog) {
        DeleteConfirmationDialog(
            title = pluralStringResource(R.plurals.delete_selected_chats, selectedIds.size, selectedIds.size),
            onConfirm = {
                viewModel.deleteChats(selectedIds)
                showDeleteDialog = false
                selectedIds = emptySet()
            },
            onDismiss = { showDeleteDialog = false },
        )
    }
}

@Composable
private fun FolderRow(title: String, onClick: () -> Unit) {
    Text(
        title,
        style = PhantomTypography.uiLabelStrong,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .hapticClickable(onClick = onClick)
            .padding(horizontal = Spacing.screenHorizontal, vertical = Spacing.listItemVertical + 4.dp),
    )
}

private val chatTimeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
private val chatDateFormat = SimpleDateFormat("dd.MM", Locale.getDefault())

@Composable
private fun ChatRow(
    chat: ChatListViewModel.ChatItem,
    isGuestMode: Boolean,
    isSelected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    ContactListItemRow(
        name = chat.name,
        onClick = onClick,
        isSelected = isSelected,
        selectionMode = selectionMode,
        onLongClick = onLongClick,
        avatar = {
            Avatar(
                name = chat.name,
                isOnline = chat.isOnline && !chat.deleted,
                photoUrl = chat.avatarUri,
                userId = chat.contactId,
                shielded = !isGuestMode && chat.isShielded,
                compromised = chat.compromised,
                deleted = chat.deleted,
                longAbsence = chat.longAbsence,
            )
        },
        subtitle = chat.lastMessageText?.let { text ->
            {
                Text(text, style = PhantomTypography.subtitle, color = colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        trailing = {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(Spacing.gap4)) {
                chat.lastMessageTime?.let { ts ->
                    val recent = System.currentTimeMillis() - ts < 86_400_000
                    Text(
                        (if (recent) chatTimeFormat else chatDateFormat).format(Date(ts)),
                        style = PhantomTypography.timestamp,
                        color = colorScheme.onSurfaceVariant,
                    )
                }
                if (chat.unreadCount > 0) {
                    Box(
                        Modifier
                            .background(if (chat.muted) colorScheme.onSurfaceVariant else colorScheme.primary, CircleShape)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(chat.unreadCount.toString(), style = PhantomTypography.caption, color = colorScheme.onPrimary)
                    }
                }
            }
        },
    )
}

// ── Chat List Header ─────────────────────────────────────────

/**
 * Title row with a search toggle; the search field expands below it. Search state and query
 * belong to the caller.
 */
@Composable
fun ChatListHeader(
    expanded: Boolean,
    onToggle: () -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Spacing.topHeaderHeight)
            .padding(horizontal = Spacing.screenHorizontal),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.tab_chats), color = MaterialTheme.colorScheme.onSurface, style = PhantomTypography.topBarTitle, modifier = Modifier.weight(1f))
        SearchButton(onClick = onToggle, active = expanded, contentDescription = stringResource(R.string.search_chats))
    }
    GlowDivider()
    AnimatedVisibility(
        visible = expanded,
        enter = expandVertically(animationSpec = tween(250, easing = EaseOutCubic)) + fadeIn(animationSpec = tween(250, easing = EaseOutCubic)),
        exit = shrinkVertically(animationSpec = tween(200, easing = EaseInCubic)) + fadeOut(animationSpec = tween(200, easing = EaseInCubic)),
    ) {
        Box(modifier = Modifier.padding(start = Spacing.screenHorizontal, end = Spacing.screenHorizontal, bottom = Spacing.chatListSearchBottom)) {
            SearchBar(
                query = query,
                onQueryChange = onQueryChange,
                placeholder = stringResource(R.string.search_chats),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
