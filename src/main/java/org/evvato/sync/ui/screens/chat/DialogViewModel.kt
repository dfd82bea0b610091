/*
 * Backs a one-to-one chat screen for the contact whose id comes from the navigation arguments. It
 * exposes that contact, its messages, its unread count and the local nickname as state flows, and
 * tracks whether the peer is typing from WebSocket events. Outgoing messages, edits, reactions and
 * deletions are first written through ChatRepository so the screen updates at once. Each action is
 * then forwarded to the peer through MessagePipeline or a direct WsManager send. Composer text,
 * pending attachments and voice recording come from BaseDialogViewModel and are drained by send.
 */
package org.evvato.sync.ui.screens.chat

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.evvato.sync.audio.SoundEffects
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.EphemeralTtl
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.model.MessageStatus
import org.evvato.sync.data.model.ReplyTo
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.ws.WsEvent
import org.evvato.sync.network.ws.WsManager
import org.evvato.sync.ui.screens.common.BaseDialogViewModel

@HiltViewModel
class DialogViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    @ApplicationContext appContext: Context,
    private val chatRepository: ChatRepository,
    private val contactRepository: ContactRepository,
    settingsRepository: SettingsRepository,
    private val messagePipeline: MessagePipeline,
    private val soundEffects: SoundEffects,
    wsManager: WsManager,
) : BaseDialogViewModel(appContext, settingsRepository, wsManager) {

    /**
     * Read once at construction; every flow and repository call in this class is keyed by this id,
     * so the screen cannot switch contacts without a new instance.
     */
    val contactId: String = savedStateHandle.get<String>("contactId") ?: ""

    /**
     * A null nickname is mapped to an empty string so collectors always get a non-null value;
     * WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a brief resubscription does not restart it.
     */
    val ownNickname = settingsRepository.nickname
        .map { it ?: "" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    val contact = contactRepository.observeById(contactId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val messages = chatRepository.observeMessages(contactId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val unreadCount = chatRepository.observeUnreadCount(contactId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * Set true on each typing event from this contact and reset to false five seconds after the
     * latest one.
     */
    private val _peerTyping = MutableStateFlow(false)
    val peerTyping: StateFlow<Boolean> = _peerTyping.asStateFlow()

    /**
     * Holds the pending reset so a newer typing event can cancel it and restart the five-second
     * window.
     */
    private var typingResetJob: Job? = null

    init {
        viewModelScope.launch {
            // Events from other contacts are ignored. With events at t=0 s and t=3 s, the first
            // timer is cancelled at t=3 s and the flag drops at t=8 s.
            wsManager.events.filterIsInstance<WsEvent.Typing>().collect { event ->
                if (event.from == contactId) {
                    _peerTyping.value = true
                    typingResetJob?.cancel()
                    // Launched in the collecting coroutine's scope, so the timer stops when the
                    // collector is cancelled with viewModelScope.
                    typingResetJob = launch {
                        delay(5_000)
                        _peerTyping.value = false
                    }
                }
            }
        }

        viewModelScope.launch {
            // Opening the screen clears unread state locally only; no receipt goes to the peer
            // until notifyRead is called.
            chatRepository.markRead(contactId)
        }
    }

    // Marks the chat read locally, then tells the peer up to which sequence number it was read.
    fun notifyRead(lastIncomingSeq: Long) {
        viewModelScope.launch {
            chatRepository.markRead(contactId)
            wsManager.send(
                "read_receipt",
                mapOf("to" to contactId, "last_read" to lastIncomingSeq.toString()),
            )
        }
    }

    /**
     * Delegates the typing notification to the base class, passing the current contact snapshot,
     * which may still be null before the contact flow emits.
     */
    fun onComposerContentChanged() {
        maybeSendTyping(contactId, messagePipeline, contact.value)
    }

    override fun sendCurrentDraft() {
        send()
    }

    /**
     * Returns without sending when both the drained text and the attachment list are empty. The
     * expiry time is computed before the coroutine starts, from the same timestamp stored on the
     * message. For example, now=1_000_000 with a 60_000 ms TTL gives expiresAt=1_060_000. With
     * EphemeralTtl.OFF it stays null.
     */
    fun send(replyToMessage: Message? = null, ttlMs: Long = 0L, burnOnRead: Boolean = false) {
        val (text, isRich) = consumeComposerText()
        val attachments = consumePendingAttachments()

        if (text.isEmpty() && attachments.isEmpty()) return

        val ephemeralTtl = EphemeralTtl.fromMs(ttlMs)
        val now = System.currentTimeMillis()
        val expiresAt = if (ephemeralTtl != EphemeralTtl.OFF) now + ephemeralTtl.ms else null

        viewModelScope.launch {
            // The quoted text is cut to its first 80 characters. The author's name is resolved in
            // this order: the own saved nickname, or the raw id if that is empty; otherwise the
            // contact's alias, then its nickname, then the raw id.
            val replyTo: ReplyTo? = replyToMessage?.let { original ->
                ReplyTo(
                    id = original.id,
                    text = original.text.take(80),
                    from = original.from,
                    fromNickname = if (original.from == currentUserId.value) {
                        settingsRepository.nickname.first().ifEmpty { original.from }
                    } else {
                        contactRepository.getById(original.from)?.let { it.alias ?: it.nickname } ?: original.from
                    },
                    imageUrl = (original.attachment as? Attachment.Image)?.dataUri,
                    attachmentType = when (original.attachment) {
                        is Attachment.Image -> "image"
                        is Attachment.Voice -> "voice"
                        is Attachment.Document -> "document"
                        is Attachment.Geo -> "geo"
                        null -> null
                    },
                    voiceDuration = (original.attachment as? Attachment.Voice)?.duration,
                )
            }

            // The first attachment is also stored in the single attachment field alongside the
            // full list.
            val messages = listOf(
                Message(
                    id = UUID.randomUUID().toString(),
                    from = currentUserId.value,
                    to = contactId,
                    text = text,
                    timestamp = now,
                    status = MessageStatus.SENDING,
                    attachment = attachments.firstOrNull(),
                    attachments = attachments,
                    ttl = ephemeralTtl,
                    expiresAt = expiresAt,
                    burnOnRead = burnOnRead,
                    replyTo = replyTo,
                    isRich = isRich,
                )
            )

            // Every message is stored locally with SENDING status before any network work, so it
            // shows in the list even while the pipeline is slow or fails.
            for (msg in messages) {
                chatRepository.sendMessage(msg, contactId)
            }
            soundEffects.playMessageOut()

            // Messages are handed to the pipeline one at a time; a failed result marks only that
            // message and does not stop the loop.
            for (msg in messages) {
                val result = messagePipeline.sendMessage(msg, contactId)
                if (result.isFailure) {
                    chatRepository.updateStatus(msg.id, "Failed")
                }
            }
        }
    }

    /**
     * Blank or whitespace-only edits are dropped; the stored text is the trimmed value.
     */
    fun editMessage(messageId: String, newText: String) {
        val trimmed = newText.trim()
        if (trimmed.isEmpty()) return

        viewModelScope.launch {
            chatRepository.updateText(messageId, trimmed)

            // The edit reaches the peer as a separate message whose text holds the prefix, the
            // target id, a newline and the new text. It is sent through the pipeline but never
            // stored locally, and its result is not checked.
            val marker = Message(
                id = UUID.randomUUID().toString(),
                from = currentUserId.value,
                to = contactId,
                text = "__edit:$messageId\n$trimmed",
                timestamp = System.currentTimeMillis(),
                status = MessageStatus.SENDING,
            )
            messagePipeline.sendMessage(marker, contactId)
        }
    }

    /**
     * Same flow as send but takes the text directly and never includes attachments or the
     * rich-text flag. The composer state and the send sound are left untouched.
     */
    fun sendTextOnly(text: String, replyToMessage: Message? = null, ttlMs: Long = 0L, burnOnRead: Boolean = false) {
        if (text.isBlank()) return
        val ephemeralTtl = EphemeralTtl.fromMs(ttlMs)
        val now = System.currentTimeMillis()
        val expiresAt = if (ephemeralTtl != EphemeralTtl.OFF) now + ephemeralTtl.ms else null
        viewModelScope.launch {
            val reply: ReplyTo? = replyToMessage?.let { original ->
                ReplyTo(
                    id = original.id,
                    text = original.text.take(80),
                    from = original.from,
                    fromNickname = if (original.from == currentUserId.value) {
                        settingsRepository.nickname.first().ifEmpty { original.from }
                    } else {
                        contactRepository.getById(original.from)?.let { it.alias ?: it.nickname } ?: original.from
                    },
                    imageUrl = (original.attachment as? Attachment.Image)?.dataUri,
                    attachmentType = when (original.attachment) {
                        is Attachment.Image -> "image"
                        is Attachment.Voice -> "voice"
                        is Attachment.Document -> "document"
                        is Attachment.Geo -> "geo"
                        null -> null
                    },
                    voiceDuration = (original.attachment as? Attachment.Voice)?.duration,
                )
            }
            val msg = Message(
                id = UUID.randomUUID().toString(),
                from = currentUserId.value,
                to = contactId,
                text = text,
                timestamp = now,
                status = MessageStatus.SENDING,
                attachment = null,
                attachments = emptyList(),
                ttl = ephemeralTtl,
                expiresAt = expiresAt,
                burnOnRead = burnOnRead,
                replyTo = reply,
            )
            chatRepository.sendMessage(msg, contactId)
            val result = messagePipeline.sendMessage(msg, contactId)
            if (result.isFailure) {
                chatRepository.updateStatus(msg.id, "Failed")
            }
        }
    }

    fun retryMessage(messageId: String) {
        viewModelScope.launch {
            messagePipeline.manualRetry(messageId, false)
        }
    }

    /**
     * Toggles on the snapshot in messages.value; an unknown id does nothing. If a key lists [a,
     * me], toggling it leaves [a] and sends remove. If it lists only [me], the key is removed.
     * Otherwise the current user is appended and add is sent.
     */
    fun toggleReaction(messageId: String, emoji: String) {
        viewModelScope.launch {
            val myId = currentUserId.value
            val msg = messages.value.find { it.id == messageId } ?: return@launch
            val map = msg.reactions.toMutableMap()
            val users = map[emoji]?.toMutableList() ?: mutableListOf()
            val action = if (users.contains(myId)) {
                users.remove(myId)
                if (users.isEmpty()) map.remove(emoji) else map[emoji] = users
                "remove"
            } else {
                users.add(myId)
                map[emoji] = users
                "add"
            }
            // Each key maps to a JSON array of user ids; an empty map is stored as null rather
            // than an empty object.
            val json = if (map.isEmpty()) null else JSONObject(
                map.mapValues { (_, v) -> JSONArray(v) }
            ).toString()
            chatRepository.updateReactions(messageId, json)
            wsManager.send(
                "reaction",
                mapOf("to" to contactId, "message_id" to messageId, "emoji" to emoji, "action" to action),
            )
        }
    }

    /**
     * Nothing is sent when the recorder produces no attachment. Otherwise the recording becomes
     * the pending attachment and goes out through send with no TTL and no burn-on-read.
     */
    fun stopRecordingAndSend(replyToMessage: Message? = null) {
        val attachment = voiceRecording.stopAndProduce()
        if (attachment != null) {
            setPendingAttachment(attachment)
            send(replyToMessage)
        }
    }

    fun deleteMessage(messageId: String) {
        viewModelScope.launch {
            chatRepository.deleteMessage(messageId)
        }
    }

    /**
     * Removes the chat history before the contact record; the peer is not notified.
     */
    fun deleteCompromisedContact() {
        viewModelScope.launch {
            chatRepository.deleteChat(contactId)
            contactRepository.delete(contactId)
        }
    }

    /**
     * Local-only deletion, one id at a time; unlike deleteMessagesForAll, the peer keeps its
     * copies.
     */
    fun deleteMessages(messageIds: Set<String>) {
        viewModelScope.launch {
            for (id in messageIds) {
                chatRepository.deleteMessage(id)
            }
        }
    }

    fun deleteAttachmentFromMessage(messageId: String, url: String) {
        viewModelScope.launch {
            chatRepository.removeAttachmentsFromMessage(messageId, setOf(url))
        }
    }

    /**
     * Each id is deleted locally and then announced to the peer with a control delete before the
     * next id is processed.
     */
    fun deleteMessagesForAll(messageIds: Set<String>) {
        viewModelScope.launch {
            for (id in messageIds) {
                chatRepository.deleteMessage(id)
                messagePipeline.sendControlDelete(id, contactId)
            }
        }
    }

    /**
     * Same two steps as deleteMessagesForAll for a single message, removing it on both sides once
     * it has been viewed.
     */
    fun burnAfterView(messageId: String) {
        viewModelScope.launch {
            chatRepository.deleteMessage(messageId)
            messagePipeline.sendControlDelete(messageId, contactId)
        }
    }
}
