/*
 * Backs a group chat screen for the group whose id comes from saved state. Group, members, member
 * count, unread count and messages are exposed as StateFlows that stay live for five seconds after
 * the last collector leaves. In guest mode, the messages flow swaps nicknames of shielded contacts
 * for pseudonyms. Outgoing messages are stored locally with SENDING status before the pipeline
 * sends them, and a failed send marks them FAILED. Reactions and read receipts are sent straight
 * over the socket. Deletions hit the repository and, for "delete for all", also send a group
 * control message.
 */
package org.evvato.sync.ui.screens.group

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.evvato.sync.audio.SoundEffects
import org.evvato.sync.data.model.EphemeralTtl
import org.evvato.sync.data.model.Group
import org.evvato.sync.data.model.GroupMember
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.data.model.MessageStatus
import org.evvato.sync.data.repository.AppMode
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.data.repository.guestPseudonym
import org.evvato.sync.network.ws.DeadDropPoller
import org.evvato.sync.network.ws.WsManager
import org.evvato.sync.ui.screens.common.BaseDialogViewModel

@HiltViewModel
class GroupDialogViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    @ApplicationContext appContext: Context,
    private val groupRepository: GroupRepository,
    private val contactRepository: ContactRepository,
    settingsRepository: SettingsRepository,
    private val messagePipeline: MessagePipeline,
    private val soundEffects: SoundEffects,
    wsManager: WsManager,
    private val deadDropPoller: DeadDropPoller,
    val sessionState: SessionState
) : BaseDialogViewModel(appContext, settingsRepository, wsManager) {

    /**
     * A missing argument yields an empty id, and every flow and call below then runs against that
     * empty id.
     */
    val groupId: String = savedStateHandle["groupId"] ?: ""

    /**
     * Runs before the properties below are initialised, so it reads the group once from the
     * repository instead of using the group flow.
     */
    init {
        viewModelScope.launch {
            val g = groupRepository.getById(groupId)
            // An unknown id (null) or an ordinary group skips the poke, so only dead-drop groups
            // trigger an immediate poll when the screen opens.
            if (g != null && g.isDeadDrop) deadDropPoller.pokeNow()
        }
    }

    /**
     * The 5000 ms grace period keeps the upstream alive across short gaps such as rotation. The
     * value is null until the first emission.
     */
    val group: StateFlow<Group?> = groupRepository.observeById(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val members: StateFlow<List<GroupMember>> = groupRepository.observeMembers(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // В гостевом режиме ники экранированных контактов заменяются псевдонимами.
    val messages: StateFlow<List<GroupMessage>> = kotlinx.coroutines.flow.combine(
        groupRepository.observeMessages(groupId),
        contactRepository.observeAll(),
        sessionState.appMode
    ) { msgs, contacts, mode ->
        if (mode != AppMode.GUEST) return@combine msgs
        // The shielded set is rebuilt on each emission of any of the three sources, so toggling a
        // contact's shield updates the messages already shown.
        val shielded = contacts.filter { it.isShielded }.map { it.userId }.toSet()
        // Example: if contact "u1" is shielded, a message from "u1" gets fromNickname =
        // guestPseudonym("u1"), and every other field is kept by copy.
        msgs.map { m -> if (m.from in shielded) m.copy(fromNickname = guestPseudonym(m.from)) else m }
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Derived from the members StateFlow rather than the repository, so it reads 0 until the
     * members list first arrives.
     */
    val memberCount: StateFlow<Int> = members.map { it.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val unreadCount: StateFlow<Int> = groupRepository.observeUnreadCount(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Init blocks run in declaration order, so this one starts after all the flows above exist.
     */
    init {
        // Пометить прочитанным при открытии. Живые входящие — через notifyGroupRead.
        viewModelScope.launch { groupRepository.markRead(groupId) }
    }

    /**
     * Помечает группу прочитанной и шлёт group_read_receipt каждому отправителю
     * входящих сообщений с serverSeq ≤ lastIncomingSeq.
     */
    fun notifyGroupRead(lastIncomingSeq: Long) {
        // The group is marked read even when no user id is set. Without an id, no receipts are
        // sent, because own messages could not be excluded.
        viewModelScope.launch {
            groupRepository.markRead(groupId)
            // Messages with a null or zero serverSeq are skipped. Example: with lastIncomingSeq =
            // 10, sender A at seqs 3 and 7 and sender B at seq 12 give {A: 7}, and B gets nothing.
            // The filter guarantees a positive seq, which is why the !! is used. This reads
            // messages.value, the pseudonym-mapped snapshot, so it only sees what has already been
            // collected.
            val myId = settingsRepository.userId.first() ?: return@launch
            // Карта senderId → maxSeq для всех входящих с seq ≤ lastIncomingSeq.
            val perSender = messages.value
                .filter { msg -> msg.from != myId && (msg.serverSeq ?: 0L) > 0L && (msg.serverSeq ?: 0L) <= lastIncomingSeq }
                .groupBy { it.from }
                .mapValues { (_, msgs) -> msgs.maxOf { it.serverSeq!! } }
            for ((to, maxSeq) in perSender) {
                // One receipt per sender. The "from" key carries that sender's id, and the seq is
                // sent as a string.
                wsManager.send("group_read_receipt", mapOf(
                    "group_id" to groupId,
                    "from" to to,
                    "last_read" to maxSeq.toString()
                ))
            }
        }
    }


    // BaseDialogViewModel: отправка текущего черновика.
    override fun sendCurrentDraft() = send()

    /**
     * Text and attachments are taken from the composer before the check, and the method stops only
     * when both are empty.
     */
    fun send(replyToMessage: GroupMessage? = null, ttlMs: Long = 0L, burnOnRead: Boolean = false) {
        val (trimmed, isRich) = consumeComposerText()
        val attachments = consumePendingAttachments()
        if (trimmed.isEmpty() && attachments.isEmpty()) return
        // Example: now = 1000 and a TTL of 60000 ms give expiresAt = 61000. When the TTL maps to
        // OFF, expiresAt is null.
        val ttl = EphemeralTtl.fromMs(ttlMs)
        val now = System.currentTimeMillis()
        val expiresAt = if (ttl != EphemeralTtl.OFF) now + ttl.ms else null
        // The reply is stored as a snapshot: text cut to 80 characters, an image URI only for
        // images, a duration only for voice, and a type string taken from the attachment class.
        val replyToSnapshot = replyToMessage?.let { reply ->
            org.evvato.sync.data.model.ReplyTo(
                id = reply.id, text = reply.text.take(80), from = reply.from,
                fromNickname = reply.fromNickname,
                imageUrl = (reply.attachment as? org.evvato.sync.data.model.Attachment.Image)?.dataUri,
                attachmentType = when (reply.attachment) {
                    is org.evvato.sync.data.model.Attachment.Image -> "image"
                    is org.evvato.sync.data.model.Attachment.Voice -> "voice"
                    is org.evvato.sync.data.model.Attachment.Document -> "document"
                    is org.evvato.sync.data.model.Attachment.Geo -> "geo"
                    null -> null
                },
                voiceDuration = (reply.attachment as? org.evvato.sync.data.model.Attachment.Voice)?.duration
            )
        }
        // now is taken before launching, so the timestamp is the moment of the call. A missing
        // user id or nickname becomes an empty string here, whereas notifyGroupRead aborts in that
        // case.
        viewModelScope.launch {
            val myUserId = settingsRepository.userId.first() ?: ""
            val myNick = settingsRepository.nickname.first() ?: ""

            // The first attachment fills the single attachment field, while the full list goes
            // into attachments.
            val finalAtt = attachments.firstOrNull()
            val messages = listOf(
                GroupMessage(
                    id = UUID.randomUUID().toString(), groupId = groupId,
                    from = myUserId, fromNickname = myNick, text = trimmed,
                    timestamp = now, status = MessageStatus.SENDING,
                    attachment = finalAtt,
                    attachments = attachments,
                    ttl = ttl, expiresAt = expiresAt, burnOnRead = burnOnRead,
                    replyTo = replyToSnapshot, isRich = isRich
                )
            )
            // The message is persisted before the network attempt, so it shows as SENDING at once
            // and a failure can update its status by id. The outgoing sound plays before the send
            // result is known.
            messages.forEach { groupRepository.sendMessage(it) }
            soundEffects.playMessageOut()
            messages.forEach { msg ->
                val r = messagePipeline.sendGroupMessage(msg)
                // A failure only changes the status. Retrying is left to retryMessage.
                if (r.isFailure) groupRepository.updateStatus(msg.id, "FAILED")
            }
        }
    }

    // Отправка только текста, без вложений.
    fun sendTextOnly(text: String, replyToMessage: GroupMessage? = null,
                     ttlMs: Long = 0L, burnOnRead: Boolean = false) {
        // Blank text is rejected, but non-blank text is sent untrimmed. Unlike send, this plays no
        // sound and leaves isRich unset.
        if (text.isBlank()) return
        val ttl = EphemeralTtl.fromMs(ttlMs)
        val now = System.currentTimeMillis()
        val expiresAt = if (ttl != EphemeralTtl.OFF) now + ttl.ms else null
        val replyToSnapshot = replyToMessage?.let { reply ->
            org.evvato.sync.data.model.ReplyTo(
                id = reply.id, text = reply.text.take(80), from = reply.from,
                fromNickname = reply.fromNickname,
                imageUrl = (reply.attachment as? org.evvato.sync.data.model.Attachment.Image)?.dataUri,
                attachmentType = when (reply.attachment) {
                    is org.evvato.sync.data.model.Attachment.Image -> "image"
                    is org.evvato.sync.data.model.Attachment.Voice -> "voice"
                    is org.evvato.sync.data.model.Attachment.Document -> "document"
                    is org.evvato.sync.data.model.Attachment.Geo -> "geo"
                    null -> null
                },
                voiceDuration = (reply.attachment as? org.evvato.sync.data.model.Attachment.Voice)?.duration
            )
        }
        viewModelScope.launch {
            val myUserId = settingsRepository.userId.first() ?: ""
            val myNick = settingsRepository.nickname.first() ?: ""
            val msg = GroupMessage(
                id = UUID.randomUUID().toString(), groupId = groupId,
                from = myUserId, fromNickname = myNick, text = text,
                timestamp = now, status = MessageStatus.SENDING,
                attachment = null, attachments = emptyList(),
                ttl = ttl, expiresAt = expiresAt, burnOnRead = burnOnRead,
                replyTo = replyToSnapshot
            )
            groupRepository.sendMessage(msg)
            val result = messagePipeline.sendGroupMessage(msg)
            if (result.isFailure) groupRepository.updateStatus(msg.id, "FAILED")
        }
    }

    /**
     * Retrying is delegated entirely to the pipeline, flagged as a group message.
     */
    fun retryMessage(messageId: String) {
        viewModelScope.launch { messagePipeline.manualRetry(messageId, isGroup = true) }
    }

    fun toggleReaction(messageId: String, emoji: String) {
        viewModelScope.launch {
            // With no user id, neither the local toggle nor the broadcast happens. The action
            // returned by the repository is forwarded unchanged so peers apply the same add or
            // remove.
            val myUserId = settingsRepository.userId.first() ?: return@launch
            val action = groupRepository.toggleReaction(messageId, emoji, myUserId)
            wsManager.send("group_reaction", mapOf(
                "group_id" to groupId,
                "message_id" to messageId,
                "emoji" to emoji,
                "action" to action
            ))
        }
    }

    fun deleteMessage(messageId: String) {
        viewModelScope.launch { groupRepository.deleteMessage(messageId) }
    }

    fun deleteMessages(messageIds: Set<String>) {
        // Deletes run one after another in a single coroutine.
        viewModelScope.launch { messageIds.forEach { groupRepository.deleteMessage(it) } }
    }

    fun deleteAttachmentFromMessage(messageId: String, url: String) {
        viewModelScope.launch {
            // Only the given URL is removed, and the message's other attachments stay.
            groupRepository.removeAttachmentsFromMessage(messageId, setOf(url))
        }
    }

    /** «Удалить у всех»: удалить локально и отправить group_control.delete. */
    fun deleteMessagesForAll(messageIds: Set<String>) {
        viewModelScope.launch {
            // For each id, the local delete comes before the control message, and ids are
            // processed sequentially.
            messageIds.forEach { id ->
                groupRepository.deleteMessage(id)
                messagePipeline.sendGroupControlDelete(id, groupId)
            }
        }
    }

    /**
     * Сгорает после просмотра: удаляет сообщение локально.
     */
    fun burnAfterView(messageId: String) {
        // Only the local copy is removed, and nothing is sent to other members.
        viewModelScope.launch { groupRepository.deleteMessage(messageId) }
    }

    fun stopRecordingAndSend(replyToMessage: GroupMessage? = null) {
        // When recording produces no attachment, nothing is sent. Otherwise the attachment is
        // queued and send picks it up together with any composer text, with no TTL and no
        // burn-on-read.
        val attachment = voiceRecording.stopAndProduce()
        if (attachment != null) {
            setPendingAttachment(attachment)
            send(replyToMessage)
        }
    }
}
