/*
 * Backs a picker where the user chooses a contact or group as the target of a pending forward.
 * Contacts and groups are exposed as state flows. On selection, the payload is taken from
 * ForwardPayload and built into a message flagged as forwarded. That message goes first to the
 * repository and then to the message pipeline, and onDone is called after both.
 */
package org.evvato.sync.ui.screens.forward

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import java.util.UUID

import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import org.evvato.sync.data.mapper.toDomain
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.Group
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.model.MessageStatus
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.data.repository.SettingsRepository

@HiltViewModel
class ForwardPickerViewModel @Inject constructor(
    private val contactRepository: ContactRepository,
    private val groupRepository: GroupRepository,
    private val chatRepository: ChatRepository,
    private val settingsRepository: SettingsRepository,
    private val messagePipeline: MessagePipeline
) : ViewModel() {

    /**
     * The upstream stays collected for five seconds after the last subscriber leaves, so a brief
     * configuration change does not restart it; the initial value is an empty list.
     */
    val contacts: StateFlow<List<Contact>> =
        contactRepository.observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val groups: StateFlow<List<Group>> =
        groupRepository.observeGroups()
            .map { list -> list.map { it.toDomain() } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Reads without clearing, so the screen can show the payload while it stays available for
     * forwardToContact or forwardToGroup.
     */
    fun peekPayload(): ForwardPayload.Data? = ForwardPayload.peek()

    fun forwardToContact(contactId: String, onDone: () -> Unit) {
        // Consumed before the coroutine starts, so a second tap finds null and returns without
        // sending a duplicate; if nothing is pending, onDone is never called.
        val data = ForwardPayload.consume() ?: return
        viewModelScope.launch {
            val userId = settingsRepository.userId.first()
            // The single attachment takes the first list item, else the payload's single
            // attachment: a setMulti payload with two files gives attachment = first file and
            // attachments = both, while a set payload gives its one file and an empty list.
            val msg = Message(
                id = UUID.randomUUID().toString(),
                from = userId,
                to = contactId,
                text = data.text,
                timestamp = System.currentTimeMillis(),
                status = MessageStatus.SENDING,
                attachment = data.attachments.firstOrNull() ?: data.attachment,
                attachments = data.attachments,
                isForwarded = true,
                isRich = data.isRich
            )
            // The calls run in sequence, so onDone runs only after the pipeline call returns, and
            // an exception thrown by either skips onDone.
            chatRepository.sendMessage(msg, contactId)
            // The local copy and the copy passed to the pipeline are both marked forwarded; both
            // share the same id.
            messagePipeline.sendMessage(msg.copy(isForwarded = true), contactId)
            onDone()
        }
    }

    fun forwardToGroup(groupId: String, onDone: () -> Unit) {
        // Same single-consume rule as forwardToContact; the group message also carries the sender
        // nickname read from settings.
        val data = ForwardPayload.consume() ?: return
        viewModelScope.launch {
            val userId = settingsRepository.userId.first()
            val senderName = settingsRepository.nickname.first()
            val msg = GroupMessage(
                id = UUID.randomUUID().toString(),
                groupId = groupId,
                from = userId,
                fromNickname = senderName,
                text = data.text,
                timestamp = System.currentTimeMillis(),
                status = MessageStatus.SENDING,
                attachment = data.attachments.firstOrNull() ?: data.attachment,
                attachments = data.attachments,
                isForwarded = true,
                isRich = data.isRich
            )
            groupRepository.sendMessage(msg)
            // As in the direct case, the local copy and the pipeline copy are both flagged
            // forwarded under the same id.
            messagePipeline.sendGroupMessage(msg.copy(isForwarded = true))
            onDone()
        }
    }
}
