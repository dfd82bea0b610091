/*
 * Backs a contact edit screen. It reads the contact id from saved navigation state and exposes the
 * contact and its display name as flows that stay active for five seconds after the last collector
 * leaves. On construction it loads a Signal safety number and the verified flag once. Each edit
 * action launches its own coroutine and hands off to a repository or SignalManager without
 * returning a result, so the screen sees changes only through the observed contact or the local
 * verified flag.
 */
package org.evvato.sync.ui.screens.contact

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.evvato.sync.crypto.signal.SignalManager
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.SettingsRepository

@HiltViewModel
class ContactEditViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val contactRepository: ContactRepository,
    private val chatRepository: ChatRepository,
    private val signalManager: SignalManager,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * A missing "contactId" argument yields an empty string, and every repository and
     * SignalManager call below then uses that empty id.
     */
    val contactId: String = savedStateHandle["contactId"] ?: ""

    val contact: StateFlow<Contact?> = contactRepository.observeById(contactId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Alias if set, otherwise the server nickname
    val displayName: StateFlow<String> = contact.map { it?.alias ?: it?.nickname ?: "" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // Safety number shown to the user for verification
    private val _safetyNumber = MutableStateFlow<String?>(null)
    val safetyNumber: StateFlow<String?> = _safetyNumber.asStateFlow()

    // Whether the user has already marked this contact as manually verified
    private val _isVerified = MutableStateFlow(false)
    val isVerified: StateFlow<Boolean> = _isVerified.asStateFlow()

    // Serialises reads and writes of the stored verified flag
    private val verifiedMutex = Mutex()

    // Generate the Signal safety number once the ViewModel starts.
    // Any failure leaves the safety number unset.
    init {
        loadSafetyNumber()
    }

    private fun loadSafetyNumber() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // With no stored own user id the coroutine ends at once, leaving safetyNumber null
                // and isVerified false.
                val ownUserId = settingsRepository.userId.first() ?: return@launch
                val number = signalManager.generateSafetyNumber(ownUserId, contactId)
                _safetyNumber.value = number
                // The verified flag is read only after generation succeeds, so an exception from
                // generateSafetyNumber also leaves isVerified at false.
                verifiedMutex.withLock {
                    _isVerified.value = signalManager.isVerified(contactId)
                }
            } catch (e: Exception) {
                // Safety number not available; leave it unset
            }
        }
    }

    fun toggleVerified() {
        viewModelScope.launch(Dispatchers.IO) {
            // The new state comes from the stored flag, and the flag is published only after
            // setVerified returns.
            verifiedMutex.withLock {
                val newState = !signalManager.isVerified(contactId)
                signalManager.setVerified(contactId, newState)
                _isVerified.value = newState
            }
        }
    }

    fun saveAlias(alias: String) {
        viewModelScope.launch {
            // Surrounding whitespace is trimmed, and a blank result becomes null, which clears the
            // alias.
            val value = alias.trim().ifEmpty { null }
            // Store null when alias equals the server nickname (no customisation needed)
            val serverNick = contact.value?.nickname ?: ""
            // With nickname "Ana", input " Ana " trims to "Ana" and matches, so null is stored and
            // displayName falls back to the nickname. If contact has no value yet, serverNick is
            // "", and any non-blank input is stored as the alias.
            contactRepository.setAlias(contactId, if (value == serverNick) null else value)
        }
    }

    fun saveAvatarUri(uri: String) {
        viewModelScope.launch { contactRepository.setAvatarUri(contactId, uri) }
    }

    fun setShielded(shielded: Boolean) {
        viewModelScope.launch { contactRepository.setShielded(contactId, shielded) }
    }

    fun clearHistory() {
        // Only ChatRepository is touched, and the contact entry stays as it was.
        viewModelScope.launch { chatRepository.clearMessages(contactId) }
    }

    fun deleteContact() {
        // No ChatRepository call is made here, so clearing messages needs a separate clearHistory
        // call.
        viewModelScope.launch { contactRepository.delete(contactId) }
    }
}
