/*
 * Builds the contact list for a screen from the repository's stream of all contacts, the session's
 * app mode and a search query. A change to any of the three recomputes the filtered, sorted list,
 * and deletions run in the view model's scope.
 */
package org.evvato.sync.ui.screens.contact

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.repository.AppMode
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.SessionState

@HiltViewModel
class ContactsViewModel @Inject constructor(
    private val contactRepository: ContactRepository,
    val sessionState: SessionState,
) : ViewModel() {

    /**
     * Starts empty, so every visible contact is listed until onSearchChange sets a non-blank
     * query, which is matched against alias when present, else nickname.
     */
    private val searchQuery = MutableStateFlow("")
    val currentQuery: StateFlow<String> = searchQuery

    // Visibility is mode-aware: Guest mode cannot see Shielded contacts.
    val contacts: StateFlow<List<Contact>> = contactRepository.observeAll()
        .combine(sessionState.appMode) { all, mode ->
            if (mode == AppMode.GUEST) all.filter { !it.isShielded } else all
        }
        .combine(searchQuery) { list, query ->
            val filtered = if (query.isBlank()) list
            else list.filter { (it.alias ?: it.nickname).contains(query, ignoreCase = true) }
            // Online contacts come first, then contacts are ordered by lowercased display name;
            // for example, offline "adam", online "Zoe" and online "bob" become bob, Zoe, adam.
            filtered.sortedWith(
                compareByDescending<Contact> { it.isOnline }
                    .thenBy { (it.alias ?: it.nickname).lowercase() },
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun onSearchChange(query: String) {
        searchQuery.value = query
    }

    fun deleteContacts(userIds: Set<String>) {
        // Deletes run one after another in a single coroutine; an empty set launches a coroutine
        // that does nothing.
        viewModelScope.launch {
            userIds.forEach { contactRepository.delete(it) }
        }
    }
}
