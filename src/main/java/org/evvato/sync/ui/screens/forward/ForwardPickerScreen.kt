/*
 * Shows a searchable list of groups and contacts to forward to, asks for confirmation in a modal,
 * and then hands the chosen target to ForwardPickerViewModel. The navigation overload turns the
 * finish callbacks into routes. The main overload collects the view model's contacts and groups,
 * filters them by the query, and keeps the query and pending target in remembered state. Tapping a
 * row only sets pendingTarget; the dialog shows while it is non-null, and confirming or dismissing
 * clears it. The private composables draw the dialog, the section headers and the two row kinds,
 * and both row kinds share ContactListItemRow with a forward icon as trailing content.
 */
package org.evvato.sync.ui.screens.forward

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import kotlin.text.contains
import org.evvato.sync.R
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.Group
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.components.PhantomModal
import org.evvato.sync.ui.components.PhantomScrollScaffold
import org.evvato.sync.ui.components.SearchBar
import org.evvato.sync.ui.components.common.ContactListItemRow
import org.evvato.sync.ui.navigation.Routes
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/**
 * The picker as the navigation graph opens it: back pops it; after a forward the picker is replaced
 * by the chosen chat.
 */
@Composable
fun ForwardPickerScreen(navController: NavController) {
    // popUpTo with inclusive = true also removes the picker entry, so after a forward the back
    // stack ends with the opened chat instead of the picker, and back from that chat skips the
    // picker.
    val openInstead = { route: String ->
        navController.navigate(route) { popUpTo(Routes.FORWARD_PICKER) { inclusive = true } }
    }
    // Each callback receives the id that was passed to the view model's forward call and maps it
    // to its own dialog route.
    ForwardPickerScreen(
        onBack = { navController.popBackStack() },
        onForwardedToContact = { openInstead(Routes.dialog(it)) },
        onForwardedToGroup = { openInstead(Routes.groupDialog(it)) },
    )
}

/**
 * viewModel defaults to the hiltViewModel() instance, so a caller can pass its own; the three
 * callbacks are the only way this composable leaves the screen.
 */
@Composable
fun ForwardPickerScreen(
    onBack: () -> Unit,
    onForwardedToContact: (contactId: String) -> Unit,
    onForwardedToGroup: (groupId: String) -> Unit,
    viewModel: ForwardPickerViewModel = hiltViewModel()
) {
    // collectAsState is called without an initial value, so these are state flows; each new
    // emission recomposes the screen and re-runs the filters below.
    val contacts by viewModel.contacts.collectAsState()
    val groups by viewModel.groups.collectAsState()
    // The query is held only in remembered composition state, not in the view model, so it starts
    // empty again whenever the screen re-enters composition.
    var searchQuery by remember { mutableStateOf("") }
    // Target awaiting confirmation in the dialog
    var pendingTarget by remember { mutableStateOf<ForwardTarget?>(null) }

    // Keyed on contacts and query, so filtering reruns only when either changes. A blank query,
    // including one of only spaces, shows every contact. Matching uses the same name the row
    // shows, alias when set and nickname otherwise; for example, query "an" matches a contact
    // aliased "Anna" with nickname "Bob", but a nickname is never searched once an alias exists.
    val filteredContacts = remember(contacts, searchQuery) {
        if (searchQuery.isBlank()) contacts
        else contacts.filter { (it.alias ?: it.nickname).contains(searchQuery, ignoreCase = true) }
    }
    // Groups are matched by name only, case-insensitively, with the same blank-query rule as
    // contacts.
    val filteredGroups = remember(groups, searchQuery) {
        if (searchQuery.isBlank()) groups
        else groups.filter { it.name.contains(searchQuery, ignoreCase = true) }
    }

    PhantomScrollScaffold(
        title = stringResource(R.string.forward_to),
        onBack = onBack,
    ) { bottomPadding, topPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = topPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SearchBar(
                query = searchQuery,
                onQueryChange = { searchQuery = it },
                placeholder = stringResource(R.string.search_contacts),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.screenHorizontal)
                    .padding(bottom = 8.dp)
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = bottomPadding)
            ) {
                // A header is emitted only when its filtered list has entries, so groups always
                // come first and a search that matches nothing leaves an empty list with no
                // headers.
                if (filteredGroups.isNotEmpty()) {
                    item(key = "groups_header") {
                        SectionHeader(stringResource(R.string.forward_groups_section))
                    }
                    // Keys carry "g_" and "c_" prefixes so that a group id equal to a contact
                    // userId cannot clash inside the one LazyColumn, which requires unique keys.
                    items(
                        filteredGroups,
                        key = { "g_${it.id}" },
                        contentType = { null }
                    ) { group ->
                        ForwardGroupItem(
                            group = group,
                            onClick = {
                                pendingTarget = ForwardTarget.GroupTarget(group.id, group.name)
                            }
                        )
                    }
                }
                if (filteredContacts.isNotEmpty()) {
                    item(key = "contacts_header") {
                        SectionHeader(stringResource(R.string.forward_contacts_section))
                    }
                    // The ContactTarget stores alias-or-nickname at tap time, so the dialog shows
                    // the same name as the tapped row.
                    items(
                        filteredContacts,
                        key = { "c_${it.userId}" },
                        contentType = { null }
                    ) { contact ->
                        ForwardContactItem(
                            contact = contact,
                            onClick = {
                                pendingTarget = ForwardTarget.ContactTarget(
                                    contact.userId,
                                    contact.alias ?: contact.nickname
                                )
                            }
                        )
                    }
                }
            }
        }
    }

    // On confirm, the forward call is started with a completion lambda, and pendingTarget is
    // cleared right after, so the dialog closes without waiting for the view model. Navigation
    // away happens only when the view model invokes that lambda.
    pendingTarget?.let { target ->
        ForwardConfirmDialog(
            displayName = target.displayName,
            onConfirm = {
                when (target) {
                    is ForwardTarget.ContactTarget -> viewModel.forwardToContact(
                        target.id,
                    ) { onForwardedToContact(target.id) }
                    is ForwardTarget.GroupTarget -> viewModel.forwardToGroup(
                        target.id,
                    ) { onForwardedToGroup(target.id) }
                }
                pendingTarget = null
            },
            onDismiss = { pendingTarget = null }
        )
    }
}

/**
 * Confirmation modal. displayName is formatted into forward_confirm_body, and Cancel uses the same
 * onDismiss as the modal's own dismiss request, so both leave the picker open with no forward
 * started.
 */
@Composable
private fun ForwardConfirmDialog(
    displayName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    PhantomModal(onDismissRequest = onDismiss) {
        Text(
            text = stringResource(R.string.forward_confirm_title),
            style = PhantomTypography.bodyText.copy(fontWeight = FontWeight.SemiBold),
            color = colors.onSurface,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.size(Spacing.gap8))
        Text(
            text = stringResource(R.string.forward_confirm_body, displayName),
            style = PhantomTypography.uiLabel,
            color = colors.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.size(Spacing.gap16))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.modalButtonGap),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) on both buttons splits the row's width evenly after the modalButtonGap
            // spacing between them.
            CtaButton(
                text = stringResource(R.string.btn_cancel),
                modifier = Modifier.weight(1f),
                onClick = onDismiss
            )
            CtaButton(
                text = stringResource(R.string.ctx_forward),
                modifier = Modifier.weight(1f),
                accentColor = colors.primary,
                onClick = onConfirm
            )
        }
    }
}

/**
 * Caption-styled, full-width label used above the groups and contacts sections, padded to line up
 * with the search bar's horizontal inset.
 */
@Composable
private fun SectionHeader(title: String) {
    val colors = MaterialTheme.colorScheme
    Text(
        text = title,
        style = PhantomTypography.caption,
        color = colors.onSurfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.screenHorizontal, vertical = 6.dp)
    )
}

/**
 * Contact row: the avatar gets the contact's photo, online and shielded flags, and userId, and the
 * name shown is alias-or-nickname as in the filter.
 */
@Composable
private fun ForwardContactItem(
    contact: Contact,
    onClick: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val displayName = contact.alias ?: contact.nickname
    ContactListItemRow(
        name = displayName,
        onClick = onClick,
        avatar = {
            Avatar(
                name = displayName,
                size = 60.dp,
                isOnline = contact.isOnline,
                photoUrl = contact.avatarUri,
                userId = contact.userId,
                shielded = contact.isShielded
            )
        },
        trailing = {
            Icon(
                imageVector = PhantomIcons.forward,
                contentDescription = null,
                modifier = Modifier.size(Spacing.circleButtonIconSmall),
                tint = colors.onSurfaceVariant
            )
        }
    )
}

/**
 * Group row: Avatar receives only the name, size and the group id as userId, with no photo, online
 * or shielded values.
 */
@Composable
private fun ForwardGroupItem(
    group: Group,
    onClick: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    ContactListItemRow(
        name = group.name,
        onClick = onClick,
        avatar = {
            Avatar(
                name = group.name,
                size = 60.dp,
                userId = group.id
            )
        },
        trailing = {
            Icon(
                imageVector = PhantomIcons.forward,
                contentDescription = null,
                modifier = Modifier.size(Spacing.circleButtonIconSmall),
                tint = colors.onSurfaceVariant
            )
        }
    )
}
