/*
 * Turns the chat and message DAOs into one injected singleton store that maps rows to domain
 * values and exposes them either as Flows mapped element by element or as one-shot suspend calls.
 * Chat rows are keyed by contact id and carry last-activity time, unread count and archived state,
 * while message rows carry status, server sequence, text, reactions and attachment JSON. Several
 * methods write to both DAOs one after another as separate calls, so callers see the message write
 * land before the chat-row update.
 */
package org.evvato.sync.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.evvato.sync.data.local.dao.ChatDao
import org.evvato.sync.data.local.dao.MessageDao
import org.evvato.sync.data.local.entity.ChatEntity
import org.evvato.sync.data.mapper.toDomain
import org.evvato.sync.data.mapper.toEntity
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.ChatPreviewData
import org.evvato.sync.data.model.Message

@Singleton
class ChatRepository @Inject constructor(
    private val chatDao: ChatDao,
    private val messageDao: MessageDao,
) {

    fun observeChats(): Flow<List<ChatEntity>> = chatDao.observeAll()

    /**
     * distinctBy keeps only the first preview per contactId in query order, so if the DAO query
     * returns several rows for one contact, the later ones are dropped.
     */
    fun observeChatsWithPreview(): Flow<List<ChatPreviewData>> =
        chatDao.observeAllWithPreview().map { list ->
            list.map { it.toDomain() }.distinctBy { it.contactId }
        }

    fun observeArchivedChatsWithPreview(): Flow<List<ChatPreviewData>> =
        chatDao.observeArchivedWithPreview().map { list ->
            list.map { it.toDomain() }.distinctBy { it.contactId }
        }

    suspend fun ensureChat(contactId: String) {
        // An existing chat is left untouched, so its lastActivity, unread count and archived flag
        // are not reset; only a missing chat is created, stamped with the current time.
        if (chatDao.getByContactId(contactId) == null) {
            chatDao.upsert(ChatEntity(contactId, lastActivity = System.currentTimeMillis()))
        }
    }

    fun observeMessages(chatId: String): Flow<List<Message>> =
        messageDao.observeByChatId(chatId).map { list -> list.map { it.toDomain() } }

    fun observeLatestMessage(chatId: String): Flow<Message?> =
        messageDao.observeLatest(chatId).map { it?.toDomain() }

    /**
     * The message is stored first, then the chat's lastActivity takes the message timestamp;
     * unread is not touched, unlike receiveMessage below, which bumps it.
     */
    suspend fun sendMessage(message: Message, chatId: String) {
        messageDao.upsert(message.toEntity(chatId))
        chatDao.updateLastActivity(chatId, message.timestamp)
    }

    suspend fun receiveMessage(message: Message, chatId: String) {
        messageDao.upsert(message.toEntity(chatId))
        chatDao.incrementUnread(chatId, message.timestamp)
    }

    suspend fun setArchived(contactId: String, archived: Boolean) = chatDao.setArchived(contactId, archived)

    suspend fun updateStatus(messageId: String, status: String) {
        messageDao.updateStatus(messageId, status)
    }

    /** Sets the status of the message with the given serverSeq. */
    suspend fun updateStatusByServerSeq(serverSeq: Long, status: String): Int =
        messageDao.updateStatusByServerSeq(serverSeq, status)

    /** Sets the status of outgoing messages in one conversation up to lastReadSeq. */
    suspend fun markOutgoingReadUpTo(contactId: String, lastReadSeq: Long, status: String): Int =
        messageDao.markOutgoingReadUpTo(contactId, lastReadSeq, status)

    /** Newest incoming timestamp in a conversation. */
    suspend fun latestIncomingTimestamp(contactId: String): Long =
        messageDao.latestIncomingTimestamp(contactId) ?: 0L

    suspend fun updateServerSeq(messageId: String, seq: Long) {
        messageDao.updateServerSeq(messageId, seq)
    }

    /** Sets status and serverSeq of a sent message. */
    suspend fun updateSentAck(messageId: String, status: String, seq: Long) {
        messageDao.updateSentAck(messageId, status, seq)
    }

    /**
     * A null from the DAO, such as when no matching chat row exists, is reported as 0 so
     * collectors always get a number.
     */
    fun observeUnreadCount(contactId: String): Flow<Int> =
        chatDao.observeUnreadCount(contactId).map { it ?: 0 }

    suspend fun markRead(chatId: String) {
        chatDao.clearUnread(chatId)
    }

    suspend fun deleteMessage(messageId: String) {
        messageDao.delete(messageId)
    }

    suspend fun updateText(messageId: String, text: String) {
        messageDao.updateText(messageId, text, System.currentTimeMillis())
    }

    suspend fun updateReactions(messageId: String, reactionsJson: String?) {
        messageDao.updateReactions(messageId, reactionsJson)
    }

    /**
     * Remove image attachments identified by their data URIs from a message.
     * If all attachments are removed, the message is deleted instead.
     */
    suspend fun removeAttachmentsFromMessage(messageId: String, urlsToRemove: Set<String>) {
        // A missing message or a null attachment column makes the whole call a no-op.
        val entity = messageDao.getById(messageId) ?: return
        val attJson = entity.attachmentJson ?: return
        val serializer = ListSerializer(Attachment.serializer())
        // ignoreUnknownKeys lets stored JSON carry extra fields without failing decoding; the
        // instance is rebuilt on every call.
        val json = Json { ignoreUnknownKeys = true }
        // Stored JSON may be a list or, failing that, a single attachment object; anything
        // unparsable leaves the row untouched.
        val existing = runCatching {
            json.decodeFromString(serializer, attJson)
        }.getOrElse {
            runCatching {
                listOf(json.decodeFromString(Attachment.serializer(), attJson))
            }.getOrElse { return }
        }
        // Only Image attachments whose dataUri is in the set are dropped; other attachment kinds
        // never match because the cast yields null. Example: [Image(a), Image(b), other] with {a}
        // leaves [Image(b), other].
        val remaining = existing.filterNot { att ->
            (att as? Attachment.Image)?.dataUri in urlsToRemove
        }
        if (remaining.isEmpty()) {
            // All attachments removed — delete the entire message
            messageDao.delete(messageId)
        } else {
            // The remainder is always written back as a JSON list, even if it was stored as a
            // single object.
            messageDao.updateAttachmentJson(
                messageId,
                json.encodeToString(serializer, remaining)
            )
        }
    }

    /**
     * Returns the raw stored row, while getMessageDomainById below maps it to a Message.
     */
    suspend fun getMessageById(messageId: String) = messageDao.getById(messageId)

    suspend fun getMessageDomainById(messageId: String): Message? =
        messageDao.getById(messageId)?.toDomain()

    /**
     * Messages for the contact are removed before the chat row itself.
     */
    suspend fun deleteChat(contactId: String) {
        messageDao.deleteByChatId(contactId)
        chatDao.delete(contactId)
    }

    /**
     * The chat row stays with its lastActivity; only messages and the unread count are cleared.
     */
    suspend fun clearMessages(contactId: String) {
        messageDao.deleteByChatId(contactId)
        chatDao.clearUnread(contactId)
    }

    /**
     * Batch form of deleteChat, using the same messages-then-chats order.
     */
    suspend fun deleteChats(contactIds: Set<String>) {
        messageDao.deleteByChatIds(contactIds)
        chatDao.deleteByIds(contactIds)
    }

    /**
     * Returns the number of rows the DAO reports as deleted.
     */
    suspend fun deleteExpired(): Int = messageDao.deleteExpired()

    suspend fun searchMessages(chatId: String, query: String): List<Message> =
        messageDao.search(chatId, query).map { it.toDomain() }

    suspend fun globalSearch(query: String): List<Message> =
        messageDao.globalSearch(query).map { it.toDomain() }

    suspend fun getFailedMessages(): List<Message> =
        messageDao.getFailedMessages().map { it.toDomain() }

    /**
     * Returns the number of messages the DAO changed.
     */
    suspend fun markStaleSendingAsFailed(olderThanMs: Long): Int =
        messageDao.markStaleSendingAsFailed(olderThanMs)

    suspend fun markFailed(messageId: String) {
        // Sets "Failed" whatever the current status, unlike markFailedIfSending, which only acts
        // on a message still sending.
        messageDao.updateStatus(messageId, "Failed")
    }

    /** Marks the message failed if it is still sending; see [MessageDao.markFailedIfSending]. */
    suspend fun markFailedIfSending(messageId: String) {
        messageDao.markFailedIfSending(messageId)
    }

    suspend fun markSentIfSending(messageId: String) {
        messageDao.markSentIfSending(messageId)
    }

    /**
     * Clears every message and then every chat row.
     */
    suspend fun deleteAll() {
        messageDao.deleteAll()
        chatDao.deleteAll()
    }
}
