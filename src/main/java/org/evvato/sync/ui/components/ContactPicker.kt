/*
 * Shows a full-screen contact chooser with a header (title, selected count and a Done action), a
 * search field that narrows the list by display name, and a lazily built list of selectable rows.
 * Selection is hoisted. The picker never stores chosen ids itself; each tap builds a new set and
 * passes it to onSelectionChanged, so the caller must pass that set back as selectedIds before
 * checkmarks and the count update. Only the search text is local state. The display name is the
 * alias when present and the nickname otherwise, both for filtering and for each row.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.data.model.Contact
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

@Composable
fun ContactPicker(
    contacts: List<Contact>,
    selectedIds: Set<String>,
    onSelectionChanged: (Set<String>) -> Unit,
    onDone: (Set<String>) -> Unit,
    modifier: Modifier = Modifier,
    bottomPadding: Dp = 0.dp,
) {
    val colors = MaterialTheme.colorScheme
    var searchQuery by remember { mutableStateOf("") }

    // The filter reruns only when the list or the query changes. Selection is not a key because it
    // does not affect which rows match.
    val filtered = remember(contacts, searchQuery) {
        // A blank query (empty or whitespace only) shows every contact. Otherwise matching is a
        // case-insensitive substring test, so "an" matches "Dana".
        if (searchQuery.isBlank()) contacts
        else contacts.filter { c ->
            val name = c.alias ?: c.nickname
            name.contains(searchQuery, ignoreCase = true)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.screenHorizontal, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(
                    stringResource(R.string.pick_contacts),
                    color = colors.onSurface,
                    style = PhantomTypography.topBarTitle,
                )
                // The count line and the Done action both require at least one selection, so this
                // header never calls onDone with an empty set.
                if (selectedIds.isNotEmpty()) {
                    Text(
                        pluralStringResource(R.plurals.selected_count, selectedIds.size, selectedIds.size),
                        color = colors.primary,
                        style = PhantomTypography.timestamp,
                    )
                }
            }
            if (selectedIds.isNotEmpty()) {
                Text(
                    stringResource(R.string.done),
                    color = colors.primary,
                    style = PhantomTypography.uiLabelStrong,
                    modifier = Modifier.hapticClickable { onDone(selectedIds) }.padding(Spacing.gap8),
                )
            }
        }

        SearchBar(
            query = searchQuery,
            onQueryChange = { searchQuery = it },
            placeholder = stringResource(R.string.search_contacts),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.screenHorizontal)
                .padding(bottom = 8.dp),
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = bottomPadding),
        ) {
            // Keys must be unique within a LazyColumn, so contacts may not repeat a userId. Stable
            // keys keep row identity intact as filtering adds or removes rows.
            items(filtered, key = { it.userId }) { contact ->
                ContactPickerItem(
                    contact = contact,
                    isSelected = selectedIds.contains(contact.userId),
                    onClick = {
                        val newSelection = selectedIds.toMutableSet()
                        if (!newSelection.add(contact.userId)) newSelection.remove(contact.userId)
                        onSelectionChanged(newSelection)
                    },
                )
            }
        }
    }
}

/**
 * Draws one row in which the whole width is the tap target. It reports taps and receives its
 * selected state from the parent.
 */
@Composable
private fun ContactPickerItem(
    contact: Contact,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .hapticClickable(onClick = onClick)
            .padding(horizontal = Spacing.listItemHorizontal, vertical = Spacing.contactPickerVertical),
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            name = contact.alias ?: contact.nickname,
            size = 54.dp,
            isOnline = contact.isOnline,
            photoUrl = contact.avatarUri,
            userId = contact.userId,
            shielded = contact.isShielded,
        )
        Text(
            contact.alias ?: contact.nickname,
            color = colors.onSurface,
            style = PhantomTypography.nameInList,
            modifier = Modifier.weight(1f),
        )
        // The circle is filled with primary when selected and with a 70% translucent container
        // colour when not. The check icon is drawn only when selected.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(
                    if (isSelected) colors.primary
                    else colors.surfaceContainerHigh.copy(alpha = 0.7f)
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (isSelected) {
                Icon(
                    PhantomIcons.check,
                    contentDescription = null,
                    tint = colors.onSurface,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
    }
}
