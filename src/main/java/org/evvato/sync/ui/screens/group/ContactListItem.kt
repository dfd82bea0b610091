/*
 * Draws one contact row in a lazy list, with a selection toggle and an inset divider below it.
 * Selection is read from a set of user IDs, and the click action is cached across recompositions.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.evvato.sync.data.model.Contact

@Composable
fun LazyItemScope.ContactListItem(
    items: List<Contact>,
    index: Int,
    selectedContacts: State<Set<String>>,
    viewModel: GroupCreateViewModel,
    colorScheme: ColorScheme,
) {
    val contact = items[index]
    // A contact counts as selected when its userId is in the set, so contacts that share an ID
    // show the same state.
    val isSelected = selectedContacts.value.contains(contact.userId)
    val onSelect =
        remember(isSelected, selectedContacts, contact, viewModel) {
            GroupCreateContactToggle(isSelected, contact, viewModel, selectedContacts)
        }
    ContactSelectItem(contact, isSelected, onSelect)
    HorizontalDivider(
        modifier = Modifier.padding(start = 72.dp),
        thickness = 1.dp,
        color = colorScheme.outlineVariant,
    )
}
