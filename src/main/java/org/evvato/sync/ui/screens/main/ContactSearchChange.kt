package org.evvato.sync.ui.screens.main

import org.evvato.sync.ui.screens.contact.ContactsViewModel

/**
 * Forwards the contacts search query to [ContactsViewModel.onSearchChange].
 */
internal class ContactSearchChange(
    private val contactsViewModel: ContactsViewModel,
) : (String) -> Unit {
    /**
     * This is a class rather than a lambda, so two instances built on the same view model can be
     * compared by identity.
     */
    override fun invoke(q: String) = contactsViewModel.onSearchChange(q)
}
