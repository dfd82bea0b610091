/*
 * Builds the call-history list by joining call rows with contacts and filtering by app mode, and
 * exposes the missed-call count and deletion. The state flows recompute whenever calls, contacts
 * or mode emit.
 */
package org.evvato.sync.ui.screens.calls

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.evvato.sync.data.local.dao.MessageWithCallAction
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.repository.AppMode
import org.evvato.sync.data.repository.CallHistoryRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.SessionState

@HiltViewModel
class CallsViewModel @Inject constructor(
    private val callHistoryRepository: CallHistoryRepository,
    private val contactRepository: ContactRepository,
    val sessionState: SessionState
) : ViewModel() {

    val calls: StateFlow<List<CallUiItem>> = combine(
        callHistoryRepository.observeAllCalls(),
        contactRepository.observeAll(),
        sessionState.appMode
    ) { rows: List<MessageWithCallAction>, contacts: List<Contact>, mode: AppMode ->
        val contactsMap = contacts.associateBy { it.userId }
        rows.map { row ->
            val chatId = row.message.chatId
            val contact = contactsMap[chatId]
            // The clock is read only when an upstream flow emits, so the absence flag does not
            // change just because time passes.
            val now = System.currentTimeMillis()
            // Integer division by 86,400,000 ms floors the result, so 30.9 days counts as 30. A
            // missing contact or lastSeen gives 0.
            val daysInactive = contact?.lastSeen?.let { (now - it) / (24 * 60 * 60 * 1000) } ?: 0L
            CallUiItem(
                id = row.message.id,
                contactId = chatId,
                direction = row.callDirection ?: "incoming",
                status = row.callStatus ?: "missed",
                duration = row.callDurationSec ?: 0,
                timestamp = row.message.timestamp,
                nickname = contact?.alias ?: contact?.nickname ?: chatId,
                actionType = if ("_video" in row.message.text) "call_video" else "call_voice",
                avatarUri = contact?.avatarUri,
                isShielded = contact?.isShielded ?: true,
                isDeleted = contact?.deleted ?: false,
                isLongAbsence = !(contact?.deleted ?: false) && daysInactive >= 30
            )
        }.let { list ->
            if (mode == AppMode.GUEST) list.filter { !it.isShielded } else list
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val missedCount: StateFlow<Int> = callHistoryRepository.observeMissedCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    fun deleteCallHistory(ids: Set<String>) {
        // The deletion runs in viewModelScope, so it is cancelled if the ViewModel is cleared
        // before it finishes.
        viewModelScope.launch { callHistoryRepository.deleteCalls(ids) }
    }
}
