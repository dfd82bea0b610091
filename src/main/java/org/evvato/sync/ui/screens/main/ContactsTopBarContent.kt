package org.evvato.sync.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import org.evvato.sync.ui.screens.contact.ContactsHeader
import org.evvato.sync.ui.screens.contact.ContactsViewModel

/**
 * Top-bar content for the contacts tab: search field + "add contact" action.
 */
@Composable
internal fun ColumnScope.ContactsTopBarContent(
    contactsViewModel: ContactsViewModel,
    onAddContact: () -> Unit,
) {
    val query by contactsViewModel.currentQuery.collectAsState()
    // One ContactSearchChange per view model, so the header gets the same callback on every
    // recomposition.
    val onQueryChange = remember(contactsViewModel) { ContactSearchChange(contactsViewModel) }
    ContactsHeader(
        query = query,
        onQueryChange = onQueryChange,
        onAddContact = onAddContact,
    )
}
