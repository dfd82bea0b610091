package org.evvato.sync.data.repository.messaging

import android.content.Context
import android.util.Base64
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.evvato.sync.BuildConfig
import org.evvato.sync.crypto.group.GroupKeyDistributor
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.crypto.signal.SignalManager
import org.evvato.sync.data.local.dao.MessageActionDao
import org.evvato.sync.data.local.entity.MessageActionEntity
import org.evvato.sync.data.model.EncryptedPayload
import org.evvato.sync.data.model.EphemeralTtl
import org.evvato.sync.data.model.Group
import org.evvato.sync.data.model.GroupMember
import org.evvato.sync.data.model.GroupRole
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.model.MessageStatus
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.ws.WsEvent
import org.evvato.sync.network.ws.WsManager
import org.whispersystems.libsignal.UntrustedIdentityException

@Singleton
class MessagePipelineImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val signalManager: SignalManager,
    private val groupKeyDistributor: GroupKeyDistributor,
    private val wsManager: WsManager,
    internal val chatRepository: ChatRepository,
    internal val contactRepository: ContactRepository,
    internal val groupRepository: GroupRepository,
    private val settingsRepository: SettingsRepository,
    private val messageActionDao: MessageActionDao
) {

    private val _notificationEvents = MutableSharedFlow<NotificationEvent>()

    /** Decrypt and handle an incoming 1:1 message */
    internal suspend fun receiveMessage(event: WsEvent.IncomingMessage) {
        if (BuildConfig.DEBUG) android.util.Log.d("MsgPipeline", "[RECV] 1:1 from=${event.from}, serverId=${event.id}")

        val serverId = event.id.toString()
        if (seenBefore("1:1/$serverId")) {
            android.util.Log.d("MsgPipeline", "receiveMessage: skip duplicate serverId=$serverId")
            return
        }
        val exists = chatRepository.messageExists(event.id.toString())
        if (exists) {
            // Already stored from an earlier delivery
            return
        }

        val rawPayloadBytes = Base64.decode(event.payload, Base64.NO_WRAP)
        val unshaped = PhantomCore.unshapeIncoming(rawPayloadBytes)
        PhantomCore.secureWipe(rawPayloadBytes)
        if (unshaped == null) {
            return
        }
        var plaintextBytes: ByteArray? = null
        try {
        val plaintextWrapper = String(unshaped, Charsets.UTF_8)
        PhantomCore.secureWipe(unshaped)

        // Parse and decrypt
        val payloadJson = JSONObject(plaintextWrapper)
        val encPayload = EncryptedPayload(payloadJson.getInt("type"), payloadJson.getString("body"))

        val decrypted = mutexFor(event.from).withLock {
            try {
                signalManager.decrypt(event.from, encPayload)
            } catch (e: UntrustedIdentityException) {
                // Untrusted identity: drop the session and retry with a fresh PreKey session
                signalManager.deleteSession(event.from)
                try {
                    ensureSession(event.from)
                    signalManager.decrypt(event.from, encPayload)
                } catch (retryError: Exception) {
                    PhantomCore.emergencyDecommission(appContext)
                    return
                }
            } catch (e: Exception) {
                // Storage not recovered yet: rethrow instead of dropping the message
                if (isStorageRecoveryDeferred(e)) throw e
                if (isCriticalCryptoError(e)) {
                    PhantomCore.emergencyDecommission(appContext)
                }
                return
            }
        }

        // Keep the plaintext as bytes so it can be wiped on exit.
        plaintextBytes = decrypted.toByteArray(Charsets.UTF_8)

        // Check group key distribution before parsing as a chat message.
        if (groupKeyDistributor.isKeyDistribution(decrypted)) {
            val result = groupKeyDistributor.processKeyDistribution(decrypted)
            result?.let { data ->
                if (data.isDeadDrop) {
                    val boxId = data.boxId ?: return@let
                    // Dead drop for an unknown group: create it with its creator and ourselves
                    if (groupRepository.getById(data.groupId) == null) {
                        val creatorContact = contactRepository.getById(event.from)
                        groupRepository.upsert(Group(
                            id = data.groupId,
                            name = data.groupName,
                            creatorId = event.from,
                            createdAt = System.currentTimeMillis(),
                            isDeadDrop = true,
                            boxId = boxId,
                            syncCodeHint = null,
                            invitePolicy = data.invitePolicy ?: "creator_only"
                        ))
                        val selfId = settingsRepository.userId.first() ?: ""
                        val selfNickname = settingsRepository.nickname.first() ?: ""
                        val members = mutableListOf<GroupMember>()
                        if (selfId.isNotEmpty()) {
                            members.add(GroupMember(selfId, selfNickname, GroupRole.MEMBER))
                        }
                        if (creatorContact != null) {
                            members.add(GroupMember(creatorContact.userId, creatorContact.alias ?: creatorContact.nickname, GroupRole.ADMIN))
                        }
                        if (members.isNotEmpty()) {
                            groupRepository.upsertMembers(data.groupId, members)
                        }
                        android.util.Log.d("MsgPipeline", "[DEAD-DROP] joined box=${boxId.take(8)} name='${data.groupName}' creator=${event.from.take(8)}")
                    }
                }
            }
            // Ack this key distribution to the server.
            wsManager.send("delivery_ack", mapOf("message_id" to event.id.toString()))
            // Not a user-visible message — don't process further
            return
        }

        // Parse TTL wrapper
        val parsed = parseTtlWrapper(decrypted)

        // Handle control_delete before any user-facing persistence: delete
        // the target message from the local DB and ack — don't create a
        // new message row.
        if (parsed.type == "control_delete") {
            val deleteMsgId = parsed.msgId
            if (deleteMsgId != null) {
                val target = chatRepository.getMessageById(deleteMsgId)
                if (target != null && target.fromUser == event.from) {
                    chatRepository.deleteMessage(deleteMsgId)
                    if (BuildConfig.DEBUG) android.util.Log.d("MsgPipeline", "[RECV] control_delete target=$deleteMsgId from=${event.from.take(8)}")
                } else {
                    android.util.Log.w("MsgPipeline", "Ignored control_delete ${deleteMsgId.take(8)}: not found / not author")
                }
            }
            // Ack this control_delete too.
            wsManager.send("delivery_ack", mapOf("message_id" to event.id.toString()))
            return
        }

        // Compute ephemeral TTL fields
        val timestamp = try {
            java.time.Instant.parse(event.timestamp).toEpochMilli()
        } catch (_: Exception) {
            System.currentTimeMillis()
        }
        val ephemeralTtl = parsed.ttl
        val ephemeralExpiresAt = if (ephemeralTtl != EphemeralTtl.OFF) {
            timestamp + parsed.ttl.ms
        } else null

        val ownUserId = settingsRepository.userId.first() ?: ""

        // Flip call direction for incoming call events
        val displayText = if (parsed.text.startsWith("__call:")) {
            flipCallDirection(parsed.text)
        } else parsed.text

        // Remote edit: "__edit:<targetId>\n<new text>", applied only by the original author
        if (parsed.text.startsWith("__edit:")) {
            val body = parsed.text.removePrefix("__edit:")
            val nl = body.indexOf('\n')
            val targetId = if (nl >= 0) body.substring(0, nl) else body
            val newText = if (nl >= 0) body.substring(nl + 1) else ""
            val target = chatRepository.getMessageById(targetId)
            if (target != null && target.fromUser == event.from && newText.isNotBlank()) {
                chatRepository.updateText(targetId, newText)
                android.util.Log.d("MsgPipeline", "Applied remote edit to ${targetId.take(8)} from ${event.from.take(8)}")
            } else {
                android.util.Log.w("MsgPipeline", "Ignored __edit ${targetId.take(8)}: not found / not author / empty")
            }
            wsManager.send("delivery_ack", mapOf("message_id" to event.id.toString()))
            return
        }

        val messageId = parsed.msgId ?: event.id.toString()
        if (chatRepository.messageExists(messageId)) {
            wsManager.send("delivery_ack", mapOf("message_id" to event.id.toString()))
            return
        }

        // Resolve the display name of the quoted sender
        val replyTo = parsed.replyTo?.let { rt ->
            val alias = if (rt.from == ownUserId) {
                settingsRepository.nickname.first() ?: rt.fromNickname
            } else {
                val contact = contactRepository.getById(rt.from)
                contact?.alias ?: contact?.nickname ?: rt.fromNickname
            }
            rt.copy(fromNickname = alias ?: rt.from)
        }

        val message = Message(
            id = messageId,
            from = event.from,
            to = ownUserId,
            text = displayText,
            timestamp = timestamp,
            status = MessageStatus.DELIVERED,
            attachment = parsed.attachment,
            attachments = parsed.attachments,
            ephemeralTtl = ephemeralTtl,
            ephemeralExpiresAt = ephemeralExpiresAt,
            burnOnRead = parsed.burnOnRead,
            replyTo = replyTo,
            forwarded = parsed.isForwarded,
            rich = parsed.isRich,
            serverId = event.id
        )

        // On failure, unmark the server id so a redelivery is processed again.
        try {
            chatRepository.ensureChat(event.from)
            chatRepository.receiveMessage(message, event.from)
        } catch (e: Exception) {
            unmarkSeen("1:1/${event.id}")
            throw e
        }

        // Call events are recorded as actions; other messages raise a notification
        if (displayText.startsWith("__call:")) {
            val callText = parseLegacyCallTextForAction(displayText)
            if (callText != null) {
                messageActionDao.insert(MessageActionEntity(
                    messageId,
                    callText.actionType,
                    callText.status,
                    callText.direction,
                    callText.durationSec
                ))
            }
        } else {
            _notificationEvents.tryEmit(NotificationEvent(event.from, false))
        }
        } finally {
            if (BuildConfig.DEBUG && plaintextBytes != null) {
                val hashBefore = java.util.Arrays.hashCode(plaintextBytes)
                PhantomCore.secureWipe(plaintextBytes)
                val hashAfter = java.util.Arrays.hashCode(plaintextBytes)
                android.util.Log.d("MsgPipeline", "[WIPE-TEST-RX] plaintext hash: before=$hashBefore, after=$hashAfter, wiped=${hashBefore != hashAfter}")
            } else {
                PhantomCore.secureWipe(plaintextBytes)
            }
        }

        // Ack only after the message has been stored.
        wsManager.send("delivery_ack", mapOf("message_id" to event.id.toString()))
    }

}
