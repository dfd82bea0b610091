/*
 * Click handler for one contact row that adds the contact's userId to the current selection, or
 * removes it, and reports the resulting set to the view model.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.runtime.State
import org.evvato.sync.data.model.Contact

class GroupCreateContactToggle(
    private val isSelected: Boolean,
    private val contact: Contact,
    private val viewModel: GroupCreateViewModel,
    private val selectedContacts: State<Set<String>>
) : Function0<Unit> {
    override fun invoke() {
        // Removing an id that is absent, or adding one already present, gives back an equal set.
        val newSelection =
            if (isSelected) selectedContacts.value - contact.userId
            else selectedContacts.value + contact.userId
        viewModel.onSelectionChanged(newSelection)
    }
}
