package org.evvato.sync.data.repository.messaging

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import org.evvato.sync.BuildConfig
import org.evvato.sync.crypto.group.GroupCryptoManager
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.data.model.EphemeralTtl
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.data.model.MessageStatus
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.ws.WsEvent
import org.evvato.sync.network.ws.WsManager

@Singleton
class MessagePipelineImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val groupCryptoManager: GroupCryptoManager,
    private val wsManager: WsManager,
    private val contactRepository: ContactRepository,
    private val groupRepository: GroupRepository,
    private val settingsRepository: SettingsRepository,
    private val _notificationEvents: MutableSharedFlow<NotificationEvent>,
) {

    suspend fun receiveGroupMessage(event: WsEvent.GroupMessage) {
        if (BuildConfig.DEBUG) android.util.Log.d("MsgPipeline", "[RECV] group_msg id=${event.id} group=${event.groupId.take(8)} from=${event.from.take(8)} payloadBytes=${event.payload.length}")
        val groupId = event.groupId
        if (groupMessageExists(event.id.toString(), groupId)) {
            if (BuildConfig.DEBUG) android.util.Log.d("MsgPipeline", "[RECV] group_msg id=${event.id} dup-skip")
            return
        }

        val rawGroupPayload = android.util.Base64.decode(event.payload, android.util.Base64.NO_WRAP)
        val unshaped = org.evvato.sync.native_.PhantomCore.unshapeIncoming(rawGroupPayload)
        org.evvato.sync.native_.PhantomCore.secureWipe(rawGroupPayload)
        if (unshaped == null) return
        var plaintextBytes: ByteArray? = null
        try {
        val ciphertext = unshaped.toString(Charsets.UTF_8)
        org.evvato.sync.native_.PhantomCore.secureWipe(unshaped)
        val plaintext: String
        val parsed: ParsedPayload
        try {
            plaintext = groupCryptoManager.decrypt(groupId, ciphertext)
        } catch (e: Exception) {
            if (isStorageRecoveryDeferred(e)) throw e
            if (isCriticalCryptoError(e)) {
                org.evvato.sync.native_.PhantomCore.emergencyDecommission(appContext)
            }
            return
        }
        plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)
        parsed = parseTtlWrapper(plaintext)

        // Handle sender-issued delete via control channel
        if (parsed.type == "control_delete") {
            val targetMsgId = parsed.msgId
            if (targetMsgId != null) {
                groupRepository.deleteMessage(targetMsgId)
                if (BuildConfig.DEBUG) android.util.Log.d("MsgPipeline", "[RECV] group control_delete target=$targetMsgId group=${event.groupId.take(8)}")
            }
            wsManager.send("group_delivery_ack", mapOf("message_id" to event.id.toString(), "group_id" to event.groupId))
            return
        }

        val sentMs = try { Instant.parse(event.timestamp).toEpochMilli() } catch (e: Exception) { System.currentTimeMillis() }
        val expiresAt = if (parsed.ttl != EphemeralTtl.OFF) sentMs + parsed.ttl.ms else null
        val stableMsgId = parsed.msgId ?: event.id.toString()
        if (groupMessageExists(stableMsgId, groupId)) {
            wsManager.send("group_delivery_ack", mapOf("message_id" to event.id.toString(), "group_id" to event.groupId))
            return
        }

        // Resolve the local display name of the replied-to sender
        val myUserId = settingsRepository.userId.first().orEmpty()
        val parsedReplyTo = parsed.replyTo
        val resolvedReplyTo = parsedReplyTo?.copy(
            fromNickname = (if (parsedReplyTo.from == myUserId) {
                settingsRepository.nickname.first() ?: parsedReplyTo.fromNickname
            } else {
                contactRepository.getById(parsedReplyTo.from)
                    ?.let { it.alias ?: it.nickname } ?: parsedReplyTo.fromNickname
            }) ?: parsedReplyTo.from
        )
        val message = GroupMessage(
            id = stableMsgId,
            groupId = event.groupId,
            fromUserId = event.from,
            fromNickname = event.fromNickname,
            text = parsed.text,
            timestamp = sentMs,
            status = MessageStatus.DELIVERED,
            attachment = parsed.attachment,
            attachments = parsed.attachments,
            ephemeralTtl = parsed.ttl,
            expiresAt = expiresAt,
            burnOnRead = parsed.burnOnRead,
            replyTo = resolvedReplyTo,
            isForwarded = parsed.isForwarded,
            isRich = parsed.isRich,
            wireMessageId = event.id,
        )
        if (seenBefore(stableMsgId)) {
            if (groupMessageExists(stableMsgId, event.groupId)) {
                android.util.Log.d("MsgPipeline", "receiveGroupMessage: cross-path duplicate skip msgId=${stableMsgId.take(8)}")
                wsManager.send("group_delivery_ack", mapOf("message_id" to event.id.toString(), "group_id" to event.groupId))
                return
            }
            android.util.Log.w("MsgPipeline", "receiveGroupMessage: seenBefore=true but NOT in Room, retrying persist msgId=${stableMsgId.take(8)}")
            // Clear and set the seen mark again, then retry the persist
            unmarkSeen(stableMsgId)
            seenBefore(stableMsgId) // re-mark
        }
        try {
            groupRepository.receiveMessage(message)
        } catch (e: Exception) {
            unmarkSeen(stableMsgId)
            throw e
        }
        _notificationEvents.tryEmit(NotificationEvent(event.from, isGroup = true))
        wsManager.send("group_delivery_ack", mapOf("message_id" to event.id.toString(), "group_id" to event.groupId))
        } finally {
            org.evvato.sync.native_.PhantomCore.secureWipe(plaintextBytes)
        }
    }

}
