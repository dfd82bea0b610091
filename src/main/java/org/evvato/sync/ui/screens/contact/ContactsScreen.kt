/*
 * Shows the contact list with a long-press multi-select and bulk-delete flow, plus a separate
 * header row holding search and an add button. ContactsScreen collects the contacts and the app
 * mode from ContactsViewModel as Compose state. It keeps the selected ids and the dialog flag in
 * local remembered state and draws each contact through the private ContactItem. The caller owns
 * selection mode: the screen reads the selectionMode flag, reports changes through
 * onSelectionModeChanged and resets its own selected set alongside. Deletion goes through a
 * confirmation dialog that hands the selected ids to the view model and then leaves selection
 * mode.
 */
package org.evvato.sync.ui.screens.contact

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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.evvato.sync.R
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.repository.AppMode
import org.evvato.sync.ui.components.AddContactButton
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
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.util.PresenceFormatter

// ── Contacts List ────────────────────────────────────────────

@Composable
fun ContactsScreen(
    onOpenDialog: (String) -> Unit,
    onAddContact: () -> Unit,
    modifier: Modifier = Modifier,
    topContentPadding: Dp = 0.dp,
    selectionMode: Boolean = false,
    onSelectionModeChanged: (Boolean) -> Unit = {},
    viewModel: ContactsViewModel = hiltViewModel(),
) {
    val contacts by viewModel.contacts.collectAsState()
    val query by viewModel.currentQuery.collectAsState()
    // In guest mode the avatar never shows the shielded marker, whatever the contact's own flag
    // says.
    val appMode by viewModel.sessionState.appMode.collectAsState()
    val isGuestMode = appMode == AppMode.GUEST
    val colorScheme = MaterialTheme.colorScheme
    val bottomPadding = LocalBottomContentPadding.current
    // remember keeps the selection only while this composable stays in composition, so leaving the
    // screen drops it.
    var selectedIds by remember { mutableStateOf(setOf<String>()) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header appears only while the caller says selection mode is on, and dismissing it
        // also empties the set so the next long press starts fresh.
        if (selectionMode) {
            ListSelectionHeader(
                selectedCount = selectedIds.size,
                onDismiss = { onSelectionModeChanged(false); selectedIds = emptySet() },
                onDelete = { showDeleteDialog = true },
                modifier = Modifier.statusBarsPadding()
            )
            GlowDivider()
        }

        // Content
        if (contacts.isEmpty()) {
            // An empty list shows only the empty state, so no rows can be selected from here.
            PhantomEmptyState(
                icon = PhantomIcons.user,
                message = stringResource(R.string.no_contacts_yet)
            )
        } else {
            // In selection mode the header already sits at the top, so the caller's top padding
            // drops to zero; the bottom padding keeps the last row clear of content drawn over the
            // bottom.
            LazyColumn(contentPadding = PaddingValues(top = if (selectionMode) 0.dp else topContentPadding, bottom = bottomPadding)) {
                // Keying by userId keeps each row's state and its selection tied to the same
                // contact when the list reorders; LazyColumn rejects duplicate keys, so userIds
                // must be unique.
                items(
                    items = contacts,
                    key = { it.userId },
                    contentType = { "contact" }
                ) { contact ->
                    ContactItem(
                        contact = contact,
                        isSelected = selectedIds.contains(contact.userId),
                        selectionMode = selectionMode,
                        isGuestMode = isGuestMode,
                        onClick = {
                            if (selectionMode) {
                                // Sets are immutable and a new one is assigned each tap, which
                                // triggers recomposition: with {a}, tapping b gives {a, b}, and
                                // tapping a then gives {b}.
                                selectedIds = if (selectedIds.contains(contact.userId))
                                    selectedIds - contact.userId
                                else
                                    selectedIds + contact.userId
                            } else {
                                // Outside selection mode a tap opens the conversation for that
                                // contact's id instead of toggling.
                                onOpenDialog(contact.userId)
                            }
                        },
                        // A long press enters selection mode with the pressed contact selected.
                        onLongClick = { onSelectionModeChanged(true); selectedIds = setOf(contact.userId) }
                    )
                }
            }
        }
    }

    if (showDeleteDialog) {
        // The count is passed twice, once to pick the plural form and once as the format argument,
        // so three selected gives the plural text with 3 in it. On confirm, the current set is
        // handed to deleteContacts before being replaced with an empty one.
        DeleteConfirmationDialog(
            title = pluralStringResource(R.plurals.delete_selected_contacts, selectedIds.size, selectedIds.size),
            onConfirm = {
                viewModel.deleteContacts(selectedIds)
                showDeleteDialog = false
                onSelectionModeChanged(false)
                selectedIds = emptySet()
            },
            onDismiss = { showDeleteDialog = false }
        )
    }
}

// ── Contact Item ─────────────────────────────────────────────

@Composable
private fun ContactItem(
    contact: Contact,
    isSelected: Boolean = false,
    selectionMode: Boolean = false,
    isGuestMode: Boolean = false,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {},
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors

    // The alias wins over the nickname for both the row label and the avatar. A deleted contact is
    // never drawn as online, even if its isOnline flag is set.
    ContactListItemRow(
        name = contact.alias ?: contact.nickname,
        onClick = onClick,
        isSelected = isSelected,
        selectionMode = selectionMode,
        onLongClick = onLongClick,
        avatar = {
            Avatar(
                name = contact.alias ?: contact.nickname,
                isOnline = contact.isOnline && !contact.deleted,
                photoUrl = contact.avatarUri,
                userId = contact.userId,
                shielded = !isGuestMode && contact.isShielded,
                compromised = contact.compromised,
                deleted = contact.deleted
            )
        },
        subtitle = {
            val context = LocalContext.current
            val presenceText = if (contact.deleted) {
                // Deleted contacts show a fixed label in place of any presence text.
                stringResource(R.string.deleted_presence)
            } else {
                // If the formatter returns an empty string, the subtitle slot renders nothing.
                PresenceFormatter.format(
                    context = context,
                    isOnline = contact.isOnline,
                    lastSeen = contact.lastSeen
                )
            }
            if (presenceText.isNotEmpty()) {
                // Colour checks run in order, so a deleted contact is red even when its online
                // flag is set; green is used only for live online contacts.
                Text(
                    text = presenceText,
                    color = if (contact.deleted) phantom.red
                    else if (contact.isOnline) phantom.green
                    else colorScheme.onSurfaceVariant,
                    style = PhantomTypography.subtitle
                )
            }
        }
    )
}

// ── Contacts Header ──────────────────────────────────────────

@Composable
fun ContactsHeader(
    query: String,
    onQueryChange: (String) -> Unit,
    onAddContact: () -> Unit,
) {
    // The row has a fixed header height, and weight(1f) lets the search bar fill whatever width is
    // left after the add button and the 8dp gap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Spacing.topHeaderHeight)
            .padding(horizontal = Spacing.screenHorizontal),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val searchHint = stringResource(R.string.search_contacts)
        SearchBar(
            query = query,
            onQueryChange = onQueryChange,
            placeholder = searchHint,
            modifier = Modifier.weight(1f),
        )
        AddContactButton(onAddContact)
    }
    // The divider is emitted after the Row as its sibling, so it appears below the header only
    // when the caller places this inside a vertical layout.
    GlowDivider()
}
