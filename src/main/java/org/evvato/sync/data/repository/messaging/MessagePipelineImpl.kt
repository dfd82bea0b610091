/*
 * Holds the shared state of a single message pipeline instance that Hilt builds from crypto,
 * transport, API and storage dependencies. Callers can get one mutex per address to serialize work
 * for that address. Pending acknowledgements are kept as deferreds keyed by string, and a bounded,
 * insertion-ordered set deduplicates message ids under its own lock. Notification events go out
 * through a shared flow. Every collection is concurrent or synchronized because several coroutines
 * can reach it at once.
 */
package org.evvato.sync.data.repository.messaging

import android.content.Context
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.AEADBadTagException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.evvato.sync.BuildConfig
import org.evvato.sync.R
import org.evvato.sync.call.CallManager
import org.evvato.sync.crypto.group.GroupCryptoManager
import org.evvato.sync.crypto.group.GroupKeyDistributor
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.crypto.signal.KeyGenerator
import org.evvato.sync.crypto.signal.SignalManager
import org.evvato.sync.data.local.dao.GroupMemberDao
import org.evvato.sync.data.local.dao.GroupMessageDao
import org.evvato.sync.data.local.dao.GroupMessageReadDao
import org.evvato.sync.data.local.dao.MessageActionDao
import org.evvato.sync.data.local.dao.MessageDao
import org.evvato.sync.data.local.entity.GroupMessageReadEntity
import org.evvato.sync.data.local.entity.MessageActionEntity
import org.evvato.sync.data.local.entity.OutboxEntity
import org.evvato.sync.data.local.entity.OutboxStatus
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.DeadDropPseudonyms
import org.evvato.sync.data.model.EncryptedPayload
import org.evvato.sync.data.model.EphemeralTtl
import org.evvato.sync.data.model.Group
import org.evvato.sync.data.model.GroupMember
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.data.model.GroupRole
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.model.MessageStatus
import org.evvato.sync.data.model.ReplyTo
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.OutboxRepository
import org.evvato.sync.data.repository.OutboxWorker
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.api.DropApi
import org.evvato.sync.network.api.IncomingMessageDto
import org.evvato.sync.network.api.MessageTargetType
import org.evvato.sync.network.api.PushDropRequest
import org.evvato.sync.network.api.SendMessageRequest
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.AckGroupMessagesRequest
import org.evvato.sync.network.api.dto.AckMessagesRequest
import org.evvato.sync.network.api.dto.GroupPendingMessageDto
import org.evvato.sync.network.api.dto.ReplenishKeysRequest
import org.evvato.sync.network.api.dto.UploadAvatarRequest
import org.evvato.sync.network.api.dto.UploadGroupAvatarRequest
import org.evvato.sync.network.http.HttpMessenger
import org.evvato.sync.network.http.MessagingTransport
import org.evvato.sync.network.http.MessagingTransportPolicy
import org.evvato.sync.network.ws.WsEvent
import org.evvato.sync.network.ws.WsManager
import org.json.JSONArray
import org.json.JSONObject
import org.whispersystems.libsignal.UntrustedIdentityException

/**
 * As a singleton, one instance and its maps are shared by every class that injects it.
 */
@Singleton
class MessagePipelineImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val signalManager: SignalManager,
    private val groupCryptoManager: GroupCryptoManager,
    private val groupKeyDistributor: GroupKeyDistributor,
    private val wsManager: WsManager,
    private val httpMessenger: HttpMessenger,
    // All outgoing/incoming transport selection lives in [MessagingTransportPolicy]; the
    // pipeline only asks "which transport is active right now" per send.
    private val transportPolicy: MessagingTransportPolicy,
    private val api: SyncApi,
    private val dropApi: DropApi,
    internal val chatRepository: ChatRepository,
    internal val contactRepository: ContactRepository,
    internal val groupRepository: GroupRepository,
    private val keyGenerator: KeyGenerator,
    private val settingsRepository: SettingsRepository,
    internal val callManager: CallManager,
    private val messageActionDao: MessageActionDao,
    private val outboxRepository: OutboxRepository,
    internal val groupMemberDao: GroupMemberDao,
    private val groupMessageReadDao: GroupMessageReadDao,
    private val messageDao: MessageDao,
    private val groupMessageDao: GroupMessageDao,
) {
    companion object {
        private const val TAG = "MsgPipeline"
        private const val SENT_TIMEOUT_MS = 30_000L
        private const val PRE_KEY_THRESHOLD = 20
        private const val SIGNED_PRE_KEY_ID_DEFAULT = 1
        /**
         * Cap on the dedup set: adding a 257th distinct id evicts the oldest one.
         */
        private const val MAX_DEDUP_ENTRIES = 256

        /** How long to wait for the send ACK. */
        private const val ACK_TIMEOUT_MS = 30_000L  // 30 seconds

        // Interval between expired-message cleanup runs.
        private const val CLEANUP_INTERVAL_MS = 30_000L

        // "phantom_messages" is retired (SyncApplication deletes it).
        private const val MESSAGES_CHANNEL_ID = "phantom_messages_v2"
    }

    /**
     * True while the app is in an active decoy session.
     * Volatile so a flag set on one thread is visible to coroutines on other threads without
     * locking.
     */
    @Volatile
    var isDecoySession: Boolean = false

    /**
     * Entries are only ever added, so the map gains one Mutex for each distinct address.
     */
    private val peerMutexes = ConcurrentHashMap<String, Mutex>()

    /**
     * Per-msgId deferred awaiting the send ACK. Concurrent map because entries can be added and
     * read from different coroutines; testDumpState reports only its size.
     */
    internal val pendingSent = ConcurrentHashMap<String, CompletableDeferred<SentAck>>()

    /**
     * computeIfAbsent is atomic on ConcurrentHashMap, so two concurrent callers for the same
     * address always get the same Mutex; a separate get then put could hand out two.
     */
    private fun mutexFor(addressId: String): Mutex =
        peerMutexes.computeIfAbsent(addressId) { Mutex() }

    /**
     * Records [messageId] in the dedup set.
     * Returns true when the id was already present.
     */
    private fun seenBefore(messageId: String): Boolean = synchronized(recentlyProcessedMessageIds) {
        // Check and insert happen as one step under the lock, so of two racing callers with the
        // same id exactly one gets false.
        !recentlyProcessedMessageIds.add(messageId)
    }

    /** Removes [messageId] from the dedup set so it can be processed again. */
    private fun unmarkSeen(messageId: String): Boolean = synchronized(recentlyProcessedMessageIds) {
        // An id that was already evicted from the set also yields false.
        recentlyProcessedMessageIds.remove(messageId)
    }

    /**
     * No replay: events emitted while nothing is collecting are not kept for later collectors.
     */
    private val _notificationEvents = MutableSharedFlow<NotificationEvent>(extraBufferCapacity = 16)
    val notificationEvents: SharedFlow<NotificationEvent> = _notificationEvents.asSharedFlow()

    /**
     * FIFO set that remembers the last [MAX_DEDUP_ENTRIES] message ids; the oldest id is
     * evicted once the limit is exceeded.
     */
    private val recentlyProcessedMessageIds: MutableSet<String> = object : LinkedHashSet<String>() {
        override fun add(element: String): Boolean {
            // A duplicate returns here without reordering, so a repeated id still ages from its
            // first insertion.
            if (!super.add(element)) return false
            // first() is the oldest entry; at 256 entries a new id makes 257, and one removal
            // restores 256.
            while (size > MAX_DEDUP_ENTRIES) {
                remove(first())
            }
            return true
        }
    }

    /**
     * Attempt counts keyed by message id and shared by direct and group retries. A success removes
     * its entry, but an entry that reaches the cap stays, so that id keeps being skipped while
     * this instance lives.
     */
    private val retryAttempts = ConcurrentHashMap<String, Int>()

    /*
     * Encrypts a one-to-one chat message for one contact, wraps and pads the result, and delivers it
     * over HTTP or through an event send that waits for an acknowledgement, depending on the current
     * transport policy. Before any delivery attempt, the payload is written to the outbox so a
     * WorkManager job can retry it later, and the row is deleted once delivery succeeds. Session setup
     * and encryption run under the mutex returned by mutexFor for that contact. Identity changes,
     * deferred storage recovery and critical crypto errors each take their own exit from the send.
     */

    /**
     * Direct 1:1 send. One-to-one messages are always Signal-encrypted.
     */
    suspend fun sendMessage(
        msg: Message,
        contactId: String
    ): Result<Unit> {
        if (BuildConfig.DEBUG) Log.d(TAG, "[SEND] 1:1 to=$contactId, msgId=${msg.id}")

        val chatContact = contactRepository.getById(contactId)
        // The checks use == true, so a contact missing from the repository is not refused here; it
        // goes on to send with a null inbox queue id.
        if (chatContact?.compromised == true) {
            Log.w(TAG, "[SEND] refused: contact $contactId is compromised")
            return Result.failure(IllegalStateException("contact compromised"))
        }
        if (chatContact?.deleted == true) {
            Log.w(TAG, "[SEND] refused: contact $contactId is deleted (tombstone)")
            return Result.failure(IllegalStateException("contact deleted"))
        }

        return try {
            // The block's value is the final Base64 payload. Holding the lock around both
            // ensureSession and encrypt keeps two sends to the same contact from using its session
            // at the same time.
            val payload = mutexFor(contactId).withLock {
                ensureSession(contactId)
                val plaintext = buildPlaintext(
                    text = msg.text,
                    ttl = msg.ttl,
                    attachment = msg.attachment,
                    burnOnRead = msg.burnOnRead,
                    replyTo = msg.replyTo,
                    msgId = msg.id,
                    attachments = msg.attachments,
                    forwarded = msg.isForwarded,
                    isRich = msg.isRich
                )
                val plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)
                // The finally block wipes the UTF-8 copy whether encrypt returns or throws.
                val encrypted = try {
                    signalManager.encrypt(contactId, plaintext)
                } finally {
                    PhantomCore.secureWipe(plaintextBytes)
                }

                // Wrap the encrypted result in a small JSON shell, then pad the encoded bytes.
                val jsonStr = org.json.JSONObject()
                    .put("type", encrypted.type)
                    .put("body", encrypted.body)
                    .toString()
                val jsonBytes = jsonStr.toByteArray(Charsets.UTF_8)
                // If shapeOutgoing yields null, the message is marked FAILED and the function
                // returns a failure from inside withLock, which still releases the lock. In that
                // case nothing is written to the outbox.
                val padded = PhantomCore.shapeOutgoing(jsonBytes)
                    .also { PhantomCore.secureWipe(jsonBytes) }
                    ?: run {
                        chatRepository.updateStatus(msg.id, "Failed")
                        return Result.failure(IllegalStateException("shapeOutgoing returned null"))
                    }
                android.util.Base64.encodeToString(padded, android.util.Base64.NO_WRAP)
                    .also { PhantomCore.secureWipe(padded) }
            }

            // The row is written before the send, so a crash or a failed attempt still leaves a
            // copy for the worker to retry.
            outboxRepository.enqueue(
                OutboxEntity(
                    id = java.util.UUID.randomUUID().toString(),
                    targetId = contactId,
                    targetType = "CONTACT",
                    encryptedBlob = payload,
                    clientMsgId = msg.id,
                    status = "PENDING_DIRECT",
                    attempts = 0,
                    createdAt = System.currentTimeMillis(),
                    // Not due while the direct send below runs; its failure makes it due at once.
                    nextRetryAt = System.currentTimeMillis() + 2 * ACK_TIMEOUT_MS,
                    relayQueueId = chatContact?.peerInboxQueueId
                )
            )

            // The transport is read once per send, so a policy change takes effect only on the
            // next message.
            val result = if (transportPolicy.transport.value == MessagingTransport.HTTP) {
                sendOverHttp(
                    to = contactId,
                    payload = payload,
                    msgId = msg.id,
                    targetType = MessageTargetType.CONTACT,
                    onAck = { SendMessageHttpAck(this, msg)(it) }
                )
            } else {
                val data = mapOf("to" to contactId, "payload" to payload, "client_msg_id" to msg.id)
                awaitSendAck(
                    ackKey = msg.id, event = "message", payload = data,
                    onAck = { SendMessageAck(this, msg)(it) }
                )
            }
            // The outbox row is removed only after a successful send; replenishPreKeysIfNeeded
            // runs only on this path.
            if (result.isSuccess) {
                outboxRepository.deleteByClientMsgId(msg.id)
                replenishPreKeysIfNeeded()
            } else {
                if (BuildConfig.DEBUG) {
                    Log.w(TAG, "[SEND] direct failed, outbox retains for retry: ${result.exceptionOrNull()?.message}")
                }
                outboxRepository.bumpRetry(msg.id, OutboxStatus.PENDING_DIRECT, System.currentTimeMillis())
                // A failed attempt schedules a one-off OutboxWorker run and then reports success,
                // because delivery is now left to the queued row. An error while scheduling is
                // logged in debug builds and otherwise ignored.
                try {
                    androidx.work.WorkManager.getInstance(appContext).enqueue(
                        androidx.work.OneTimeWorkRequestBuilder<org.evvato.sync.data.repository.OutboxWorker>().build()
                    )
                } catch (e: Exception) {
                    if (BuildConfig.DEBUG) Log.w(TAG, "[SEND] couldn't enqueue OutboxWorker: ${e.message}")
                }
                // The outbox row stays queued for the worker to retry.
                return Result.success(Unit)
            }
            result

        } catch (e: UntrustedIdentityException) {
            // The stored session for this contact is dropped and rebuilt under the same lock. The
            // message is marked FAILED and any outbox row for it is removed, so it is not retried.
            // The caller still receives the original exception.
            signalManager.deleteSession(contactId)
            try {
                mutexFor(contactId).withLock { ensureSession(contactId) }
                chatRepository.updateStatus(msg.id, "Failed")
                outboxRepository.deleteByClientMsgId(msg.id)
            } catch (recoveryError: Exception) {
                // Session could not be rebuilt after the identity change.
                PhantomCore.emergencyDecommission(appContext)
            }
            Result.failure(e)
        } catch (e: Exception) {
            // A deferred storage recovery is rethrown unchanged so the caller can handle it. Any
            // other exception returns a failure, and critical crypto errors also trigger
            // emergencyDecommission first.
            if (isStorageRecoveryDeferred(e)) throw e
            if (isCriticalCryptoError(e)) PhantomCore.emergencyDecommission(appContext)
            chatRepository.updateStatus(msg.id, "Failed")
            Result.failure(e)
        }
    }

    /*
     * Sends one group message. Dead Drop groups are handed to a separate path. All other groups have
     * their message built, encrypted with the group key, shaped and Base64-encoded under a per-group
     * lock. The result is written to the outbox before any network attempt. The active transport from
     * the policy then picks an HTTP send or a socket send that waits for an ack. A failed direct send
     * keeps the outbox row, schedules an OutboxWorker and still reports success, so from then on the
     * outbox owns delivery.
     */

    /**
     * Returns success both when the message went out directly and when it was left in the outbox
     * for a later retry. Failure means an exception or a null shaping result, and deferred storage
     * recovery is thrown instead of returned.
     */
    suspend fun sendGroupMessage(msg: GroupMessage): Result<Unit> {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "[GROUP-SEND] msgId=${msg.id} groupId=${msg.groupId}")
        }

        // Dead Drop groups are routed to their drop box (falling back to the group id).
        val group = groupRepository.getById(msg.groupId)
        // An unknown group id returns null here and falls through to the normal group path instead
        // of failing.
        if (group != null && group.isDeadDrop) {
            // Example: for a Dead Drop group "g1" whose dropBoxId is null, the box id used is
            // "g1".
            val boxId = group.dropBoxId ?: msg.groupId
            return sendDeadDropMessage(msg, boxId)
        }

        return try {
            // Single critical section keyed on groupId: covers encode → encrypt → shape.
            // Unrelated groups stay concurrent.
            val result = mutexFor(msg.groupId).withLock {
                val plaintext = buildPlaintext(
                    text      = msg.text,
                    ttl       = msg.ttl,
                    attachment = msg.attachment,
                    burnOnRead = msg.burnOnRead,
                    replyTo   = msg.replyTo,
                    msgId = msg.id,
                    attachments = msg.attachments,
                    forwarded = msg.isForwarded,
                    isRich = msg.isRich,
                )
                val plainBytes = plaintext.toByteArray(Charsets.UTF_8)
                // The UTF-8 copy in plainBytes is wiped on both the throw path and the normal
                // path, so it is cleared however encrypt ends.
                val ciphertext = try {
                    groupCryptoManager.encrypt(msg.groupId, plaintext)
                } catch (t: Throwable) {
                    PhantomCore.secureWipe(plainBytes)
                    throw t
                }
                PhantomCore.secureWipe(plainBytes)

                val ciphertextBytes = ciphertext.toByteArray(Charsets.UTF_8)
                val encrypted = PhantomCore.shapeOutgoing(ciphertextBytes)
                // The ciphertext byte copy is wiped whatever shapeOutgoing returned, including
                // null.
                PhantomCore.secureWipe(ciphertextBytes)

                if (encrypted == null) {
                    // This returns from sendGroupMessage itself while still inside withLock.
                    // withLock is inline and unlocks in a finally block, so the mutex is still
                    // released, and no outbox row is written for this message.
                    return Result.failure(IllegalStateException("shapeOutgoing returned null"))
                }

                val payloadB64 = Base64.encodeToString(encrypted, Base64.NO_WRAP)
                PhantomCore.secureWipe(encrypted)
                // This Base64 string is the lock block's value. The lock is released before the
                // outbox write and the network I/O, so those steps do not hold up other senders to
                // the same group.
                payloadB64
            }

            // Enqueue in the outbox BEFORE the send attempt (outbox-first), so a crash
            // between here and the wire leaves the message in the outbox for a retry.
            val outboxId = UUID.randomUUID().toString()
            outboxRepository.enqueue(
                OutboxEntity(
                    id = outboxId,
                    targetId = msg.groupId,
                    targetType = "GROUP",
                    encryptedBlob = result,
                    clientMsgId = msg.id,
                    status = "PENDING_DIRECT",
                    attempts = 0,
                    // Not due while the direct send below runs; its failure makes it due at once.
                    nextRetryAt = System.currentTimeMillis() + 2 * ACK_TIMEOUT_MS,
                    createdAt = System.currentTimeMillis(),
                )
            )

            // On failure the already-enqueued row is retained and a drain worker is kicked
            // so the send is retried with the same bytes. Only on success is the row
            // dropped from the outbox.
            val sendResult = if (transportPolicy.transport.value == MessagingTransport.HTTP) {
                // HTTP transport
                val targetType = MessageTargetType.GROUP
                this@MessagePipelineImpl.sendOverHttp(msg.groupId, result, msg.id, targetType) {
                    SendGroupMessageHttpAck(this@MessagePipelineImpl, msg)(it)
                    val status = PhantomCore.dispatchOut()
                    if (BuildConfig.DEBUG) {
                        Log.i("MsgPipeline", "[HTTP-GROUP-SEND] msgId=${msg.id} dispatchStatus=$status")
                    }
                    outboxRepository.deleteByClientMsgId(msg.id)
                }
            } else {
                // Socket transport: wait for the send ack
                val additionalData = mapOf(
                    "group_id" to msg.groupId,
                    "payload" to result,
                    "client_msg_id" to msg.id
                )
                this@MessagePipelineImpl.awaitSendAck(msg.id, "group_msg", additionalData) {
                    SendGroupMessageAck(this@MessagePipelineImpl, msg)(it)
                    val status = PhantomCore.dispatchOut()
                    if (BuildConfig.DEBUG) {
                        android.util.Log.i("MsgPipeline", "shapeOutgoing+dispatchOut status=$status for msgId=${msg.id}")
                    }
                    outboxRepository.deleteByClientMsgId(msg.id)
                }
            }
            // Deleting by msg.id on success keeps the drain worker from sending the same message
            // again.
            if (sendResult.isSuccess) {
                outboxRepository.deleteByClientMsgId(msg.id)
                sendResult
            } else {
                if (BuildConfig.DEBUG) {
                    Log.w(TAG, "[GROUP-SEND] direct failed, outbox retains for retry: ${sendResult.exceptionOrNull()?.message}")
                }
                outboxRepository.bumpRetry(msg.id, OutboxStatus.PENDING_DIRECT, System.currentTimeMillis())
                try {
                    // This is a plain, non-unique one-time request, so each failed direct send
                    // schedules another worker run.
                    val workRequest = OneTimeWorkRequest.Builder(OutboxWorker::class.java).build()
                    WorkManager.getInstance(appContext).enqueue(workRequest)
                } catch (e: Exception) {
                    // If scheduling the worker fails, that is only logged. The row stays in the
                    // outbox, and the method still returns success.
                    if (BuildConfig.DEBUG) Log.w(TAG, "[GROUP-SEND] couldn't enqueue OutboxWorker: ${e.message}")
                }
                Result.success(Unit)
            }
        } catch (e: Exception) {
            // A send blocked by deferred storage recovery is rethrown rather than
            // reported as a permanent failure.
            if (e.isStorageRecoveryDeferred()) throw e
            // Errors that isCriticalCryptoError accepts trigger PhantomCore.emergencyDecommission
            // before the failure is returned. Every other exception just becomes Result.failure.
            if (isCriticalCryptoError(e)) {
                PhantomCore.emergencyDecommission(appContext)
            }
            Result.failure(e)
        }
    }

    /*
     * Retries failed personal or group messages and supplies the socket and HTTP send helpers used by
     * the send paths. A retry first tries to revive the message's outbox row and leaves the resend to
     * the outbox. Only when no row was reset does it claim the message with a conditional
     * FAILED-to-SENDING update and resend it directly. The socket helper pairs each transmitted event
     * with a CompletableDeferred in pendingSent under ackKey. That entry must exist before
     * transmission so an acknowledgement can complete it at any moment afterwards, and it is removed
     * on every normal exit. The HTTP helper turns the server's ack into a numeric server id for a
     * callback.
     */

    /**
     * Manually re-enqueue or re-send a FAILED message (personal or group).
     *
     * Path A: `resetForRetry` finds an outbox row and makes it retryable again;
     * the message status is then set back to SENDING.
     *
     * Path B (orphan-only): no outbox row was reset. The message is claimed with
     * `markSendingIfFailed` (skipped if it is not in FAILED state) and re-sent
     * directly via `sendMessage` / `sendGroupMessage`.
     */
    suspend fun manualRetry(messageId: String, isGroup: Boolean) {
        // The outbox path takes priority: when a row is reset, this call sends nothing itself, so
        // one retry never both re-queues and directly resends the message.
        if (outboxRepository.resetForRetry(messageId)) {
            // Status changes to SENDING only after the reset succeeded, so the shown state matches
            // a row that is retryable again.
            if (isGroup) groupRepository.updateStatus(messageId, "SENDING")
            else chatRepository.updateStatus(messageId, "Sending")
            if (BuildConfig.DEBUG) Log.d(TAG, "[RETRY] resurrected outbox row ${messageId.take(8)} group=$isGroup")
            return
        }

        if (isGroup) {
            // The update's changed-row count acts as the claim. A result of 0 means the message
            // was not FAILED (for example already SENDING again), so only a call that actually
            // moves it out of FAILED goes on to resend.
            if (groupMessageDao.markSendingIfFailed(messageId) == 0) {
                if (BuildConfig.DEBUG) Log.d(TAG, "[RETRY] skip orphan ${messageId.take(8)} group=true — not in FAILED state")
                return
            }
            // If the claimed row cannot be loaded as a domain message, the method returns here
            // without sending.
            val msg = groupRepository.getGroupMessageDomainById(messageId) ?: return
            sendGroupMessage(msg)
        } else {
            if (messageDao.markSendingIfFailed(messageId) == 0) {
                if (BuildConfig.DEBUG) Log.d(TAG, "[RETRY] skip orphan ${messageId.take(8)} group=false — not in FAILED state")
                return
            }
            val msg = chatRepository.getMessageDomainById(messageId) ?: return
            // The stored recipient msg.to is used as the contact id for a personal resend.
            sendMessage(msg, contactId = msg.to)
        }
        // Reached only on the direct-resend path, after sendMessage or sendGroupMessage returns.
        if (BuildConfig.DEBUG) Log.d(TAG, "[RETRY] re-sent orphan ${messageId.take(8)} group=$isGroup")
    }

    /**
     * Register a new ACK-awaiting deferred under [ackKey], then transmit `payload` via WS.
     * If the first transmit fails, forces one reconnect, waits up to 3 s for the
     * connection and transmits once more. Then waits up to [ACK_TIMEOUT_MS] for the
     * ACK and hands it to [onAck].
     */
    private suspend fun awaitSendAck(
        ackKey: String,
        event: String,
        payload: Map<String, Any>,
        onAck: suspend (SentAck) -> Unit,
    ): Result<Unit> {
        // A new deferred is made per call; registering it under the same key replaces any earlier
        // entry in the map.
        val deferred = CompletableDeferred<SentAck>()
        pendingSent[ackKey] = deferred
        // The `||` short-circuits, so the reconnect block runs only when the first send returns
        // false; the run block yields the second attempt's Boolean.
        val sent = wsManager.send(event, payload) ||
                run {
                    wsManager.userActionReconnect()
                    // If the connection is not up within 3000 ms, `&&` skips the second send and
                    // the whole expression is false.
                    val reconnected = wsManager.awaitConnect(3_000L)
                    reconnected && wsManager.send(event, payload)
                }
        if (!sent) {
            // Removed before returning so a failed transmit leaves no stale waiter for this key.
            pendingSent.remove(ackKey)
            return Result.failure(IllegalStateException("WS not connected"))
        }

        // withTimeoutOrNull yields null when 30000 ms pass without completion, turning the timeout
        // into a value instead of an exception.
        val ack = withTimeoutOrNull(ACK_TIMEOUT_MS) { deferred.await() }
        // Removed whether the ack arrived or timed out, so the map holds only sends still awaiting
        // an answer.
        pendingSent.remove(ackKey)

        if (ack == null) {
            if (BuildConfig.DEBUG) Log.w(TAG, "[SEND] ACK timeout after ${ACK_TIMEOUT_MS}ms, msgId=$ackKey")
            return Result.failure(IllegalStateException("Sent ACK timeout"))
        }

        onAck(ack)
        return Result.success(Unit)
    }

    /**
     * HTTP send wrapper. Calls [HttpMessenger.send] and unpacks the server ack:
     * parses [MessageAck.server_msg_id] (0 when it is not a positive number) and
     * forwards it to [onAck]. A failed send is returned as `Result.failure`.
     */
    private suspend fun sendOverHttp(
        to: String,
        payload: String,
        msgId: String,
        targetType: MessageTargetType,
        onAck: suspend (Long) -> Unit,
    ): Result<Unit> {
        val result = httpMessenger.send(
            SendMessageRequest(
                to,
                payload,
                msgId,
                targetType,
            ),
        )
        // The original exception from the HTTP result is kept when present; the generic
        // IllegalStateException is used only if the failure carries none.
        val ack = result.getOrNull()
            ?: return Result.failure(result.exceptionOrNull() ?: IllegalStateException("HTTP send failed"))
        // For example "42" gives 42, while "0", "-5" or "abc" all give 0L.
        val serverId = ack.server_msg_id.toLongOrNull()
            ?.takeIf { it > 0 }
            ?: 0L
        // onAck is called on every successful HTTP send, including when the parsed id is 0.
        onAck(serverId)
        return Result.success(Unit)
    }

    /*
     * Turns a group message into an encrypted, padded, Base64 payload and pushes it to a drop box.
     * Building, encryption, padding and encoding all run while holding the group's Mutex, and only the
     * finished string leaves the locked block. The network push happens after the lock is released.
     * Failures come back as a Result, except storage-recovery-deferred errors, which are rethrown.
     */

    // Resolves the sender, builds and encrypts the plaintext under the group's lock,
    // pads and encodes the ciphertext, then pushes it to the drop box.
    private suspend fun sendDeadDropMessage(msg: GroupMessage, boxId: String): Result<Unit> {
        return try {
            // A null user id is sent as an empty sender id instead of failing the send.
            val senderId = settingsRepository.userId.first() ?: ""

            val paddedBase64 = mutexFor(msg.groupId).withLock {
                val plaintext = buildPlaintext(
                    text = msg.text,
                    ttl = msg.ttl,
                    attachment = msg.attachment,
                    burnOnRead = msg.burnOnRead,
                    replyTo = msg.replyTo,
                    msgId = msg.id,
                    senderUserId = senderId,
                    attachments = msg.attachments,
                    forwarded = msg.isForwarded,
                    isRich = msg.isRich,
                )

                val plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)
                // The finally block wipes the UTF-8 copy even when encrypt throws.
                val ciphertext = try {
                    groupCryptoManager.encrypt(msg.groupId, plaintext)
                } finally {
                    PhantomCore.secureWipe(plaintextBytes)
                }

                val ciphertextBytes = ciphertext.toByteArray(Charsets.UTF_8)
                val padded = PhantomCore.shapeOutgoing(ciphertextBytes)
                // The ciphertext copy is wiped before the null check, so it is cleared on both
                // paths.
                PhantomCore.secureWipe(ciphertextBytes)

                if (padded == null) {
                    // withLock is inline, so this returns from sendDeadDropMessage itself. The
                    // lock is still released and nothing is pushed.
                    return Result.failure(
                        IllegalStateException("shapeOutgoing returned null")
                    )
                }

                val b64 = Base64.encodeToString(padded, Base64.NO_WRAP)
                // Once encoded, the padded bytes are wiped and only the Base64 string survives the
                // block.
                PhantomCore.secureWipe(padded)
                b64
            }

            // The push runs outside the lock, so network time does not block other holders of the
            // same Mutex.
            dropApi.push(boxId, PushDropRequest(paddedBase64))

            Result.success(Unit)
        } catch (e: Exception) {
            // These errors go back to the caller rather than being wrapped in the Result.
            if (isStorageRecoveryDeferred(e)) throw e
            if (isCriticalCryptoError(e)) {
                PhantomCore.emergencyDecommission(appContext)
            }
            // Only the message is logged, and only in debug builds.
            if (BuildConfig.DEBUG) Log.w(TAG, "[DEAD-DROP SEND] failed: ${e.message}")
            Result.failure(e)
        }
    }

    /*
     * Handles one incoming dead-drop message from base64 payload to stored group message, returning
     * true when it was stored or was already present and false when it is rejected or fails. The bytes
     * are unshaped, decrypted with the group key and parsed, then checked against stored messages, the
     * sender's own user id and an in-memory seen mark. The seen mark and the repository write work
     * together: a failed write clears the mark so a later poll can retry. Plaintext bytes are wiped on
     * every exit.
     */

    /**
     * Receive a dead-drop message.
     *
     * Uses the pseudonym derived from the sender's userId, not the real
     * username. The real name is not stored in the message.
     */
    suspend fun receiveDeadDropMessage(
        groupId: String,
        boxId: String,
        encryptedPayloadBase64: String,
        serverTimestamp: String,
    ): Boolean {
        // Declared outside the try so the finally block can wipe it on every exit. It stays null
        // if decryption fails, and then nothing is wiped.
        var plaintextBytes: ByteArray? = null
        try {
            // A missing user id becomes an empty string so the own-message check still has a value
            // to compare against.
            val ownUserId = settingsRepository.userId.first() ?: ""

            // 0. Decode the payload and strip its traffic shaping.
            val rawPayloadBytes = Base64.decode(encryptedPayloadBase64, Base64.NO_WRAP)
            val body = PhantomCore.unshapeIncoming(rawPayloadBytes)
            // The raw bytes are wiped right after unshaping, before the null check, so a rejected
            // payload is cleared too.
            PhantomCore.secureWipe(rawPayloadBytes)
            if (body == null) return false
            val ciphertext = String(body, Charsets.UTF_8)
            PhantomCore.secureWipe(body)

            // 1. Decrypt the group layer.
            val plaintext = try {
                groupCryptoManager.decrypt(groupId, ciphertext)
            } catch (e: Exception) {
                // Deferred storage recovery is rethrown instead of returned as false, so the
                // caller sees it; the finally block still runs.
                if (e.isStorageRecoveryDeferred()) throw e
                // Only errors judged critical trigger decommissioning. Any other decryption
                // failure just rejects the message.
                if (isCriticalCryptoError(e)) PhantomCore.emergencyDecommission(appContext)
                return false
            }
            plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)

            // 2. Parse the plaintext; a message without a msgId is rejected.
            val parsed = parseTtlWrapper(plaintext)
            // The msgId is the key for both the stored-message check and the seen mark, so a
            // message without one cannot be deduplicated.
            val msgId = parsed.msgId ?: return false

            // 3. Skip messages already stored for this group.
            if (groupMessageExists(msgId, groupId)) return true

            // 4. Skip our own messages.
            if (parsed.senderUserId == ownUserId) return false

            // 5. Derive the pseudonym.
            val senderUserId = parsed.senderUserId ?: ""
            // Pseudonyms are keyed by both sender and box, so the same sender can appear under
            // different names in different boxes.
            val pseudonym = if (senderUserId.isNotEmpty()) {
                DeadDropPseudonyms.pseudonymFor(senderUserId, boxId)
            } else {
                "Anon"
            }

            // Use server timestamp
            val timestamp = try {
                // Expects ISO-8601 instant text. Text that cannot be parsed falls back to the
                // device clock.
                Instant.parse(serverTimestamp).toEpochMilli()
            } catch (_: Exception) {
                System.currentTimeMillis()
            }

            val ttlCap = parsed.ttl
            // Expiry counts from the server time, not the arrival time. For example, a timestamp
            // of 1,000,000 with a 60,000 ms TTL gives 1,060,000.
            val expiresAt = if (ttlCap != EphemeralTtl.OFF) timestamp + ttlCap.ms else null

            val message = GroupMessage(
                id = msgId,
                groupId = groupId,
                from = senderUserId,
                fromNickname = pseudonym,   // NEVER the real name
                text = parsed.text,
                timestamp = timestamp,
                attachment = parsed.attachment,
                attachments = parsed.attachments,
                ttl = ttlCap,
                expiresAt = expiresAt,
                burnOnRead = parsed.burnOnRead,
                replyTo = parsed.replyTo,
                isForwarded = parsed.isForwarded,
                isRich = parsed.isRich,
            )

            // Persist only if this msgId has not been seen before.
            if (!seenBefore(msgId)) {
                // Clearing the mark when the write fails keeps a failed message from being treated
                // as a duplicate on the next poll.
                try {
                    groupRepository.receiveMessage(message)
                } catch (e: Exception) {
                    // Unmark so a later poll can retry this message.
                    unmarkSeen(msgId)
                    return false
                }
                _notificationEvents.tryEmit(NotificationEvent(groupId, isGroup = true, isDeadDrop = true))
                return true
            }
            // Seen before but not stored in Room: unmark, mark again and retry the persist.
            if (!groupMessageExists(msgId, groupId)) {
                Log.w(TAG, "receiveDeadDropMessage: seenBefore=true but NOT in Room, retrying persist msgId=${msgId.take(8)}")
                unmarkSeen(msgId)
                // The result is ignored; this call only sets the mark again so the retry runs
                // under it.
                seenBefore(msgId)
                try {
                    groupRepository.receiveMessage(message)
                } catch (e: Exception) {
                    unmarkSeen(msgId)
                    return false
                }
                _notificationEvents.tryEmit(NotificationEvent(groupId, isGroup = true, isDeadDrop = true))
                return true
            }
            Log.d("MsgPipeline", "receiveDeadDropMessage: skip duplicate msgId=${msgId.take(8)}")
            // True here means the message is already stored, so the caller treats the duplicate as
            // handled.
            return true
        } finally {
            plaintextBytes?.let { PhantomCore.secureWipe(it) }
        }
    }

    /*
     * Sends a contact a control_delete payload naming a target message ID, as an encrypted, shaped and
     * base64-encoded websocket message. Session setup, Signal encryption and shaping run inside a
     * per-contact lock, and the websocket send happens after the lock is released. Most failures come
     * back as a failed Result. An untrusted identity first resets the session, and storage-recovery
     * errors are rethrown.
     */

    suspend fun sendControlDelete(targetMsgId: String, contactId: String): Result<Unit> {
        if (BuildConfig.DEBUG) Log.d(TAG, "[CTRL] control_delete to=$contactId, target=$targetMsgId")
        return try {
            // The lock from mutexFor(contactId) covers everything from session setup through
            // encoding, and only the base64 string leaves the block.
            val encoded = mutexFor(contactId).withLock {
                ensureSession(contactId)

                val payload = buildControlPayload("control_delete", targetMsgId)
                val payloadBytes = payload.toByteArray(Charsets.UTF_8)
                // The finally block wipes payloadBytes whether encrypt succeeds or throws.
                val encrypted = try {
                    signalManager.encrypt(contactId, payload)
                } finally {
                    PhantomCore.secureWipe(payloadBytes)
                }
                val wire = JSONObject().apply {
                    put("type", encrypted.type)
                    put("body", encrypted.body)
                }.toString().toByteArray(Charsets.UTF_8)
                // The wire envelope is wiped right after shaping, before the null check, so it is
                // cleared even when shaping fails.
                val padded = PhantomCore.shapeOutgoing(wire)
                PhantomCore.secureWipe(wire)
                if (padded == null) {
                    // This return exits sendControlDelete itself from inside withLock, which
                    // releases the lock and skips the websocket send.
                    return Result.failure(IllegalStateException("shapeOutgoing returned null"))
                }
                val base64 = Base64.encodeToString(padded, Base64.NO_WRAP)
                PhantomCore.secureWipe(padded)
                base64
            }
            val sent = wsManager.send("message", mapOf("to" to contactId, "payload" to encoded))
            if (sent) Result.success(Unit) else Result.failure(IllegalStateException("WS send dropped (socket not open)"))
        } catch (e: UntrustedIdentityException) {
            // The stale session is deleted and rebuilt, but the result stays a failure carrying
            // the original exception.
            signalManager.deleteSession(contactId)
            // Re-establish the session; failures here are ignored and the original error is reported
            try {
                mutexFor(contactId).withLock { ensureSession(contactId) }
            } catch (ignored: Exception) {
            }
            Result.failure(e)
        } catch (e: Exception) {
            // This error is rethrown rather than wrapped, so it escapes the Result contract and
            // reaches the caller.
            if (isStorageRecoveryDeferred(e)) throw e
            // After a critical crypto error, emergencyDecommission runs and a failed Result is
            // still returned.
            if (isCriticalCryptoError(e)) PhantomCore.emergencyDecommission(appContext)
            Result.failure(e)
        }
    }

    /*
     * Sends a group-wide delete control for one message. The control payload is encrypted for the
     * group through GroupCryptoManager, shaped by PhantomCore, Base64-encoded and sent over the
     * WebSocket as a group_msg. Work for the same group id is serialized by a mutex obtained per
     * group, while the send itself runs outside it. Failures come back as Result.failure, except
     * deferred storage recovery errors, which are rethrown to the caller.
     */

    /** Sends a group-wide DELETE control to ALL group members. */
    suspend fun sendGroupControlDelete(
        targetMsgId: String,
        groupId: String,
    ): Result<Unit> {
        if (BuildConfig.DEBUG) Log.d(TAG, "[CTRL] group_control_delete group=$groupId, target=$targetMsgId")

        return try {
            val mutex = mutexFor(groupId)
            // The lock covers encryption and shaping only; the socket send happens after release.
            val paddedBase64 = mutex.withLock {
                val payloadJson = buildControlPayload("control_delete", targetMsgId)
                val payloadBytes = payloadJson.toByteArray(Charsets.UTF_8)
                // The UTF-8 byte copy of the plaintext is wiped in finally, so it is cleared even
                // when encrypt throws.
                val sealed = try {
                    groupCryptoManager.encrypt(groupId, payloadJson)
                } finally {
                    PhantomCore.secureWipe(payloadBytes)
                }

                val sealedBytes = sealed.toByteArray(Charsets.UTF_8)
                val finalPayload = PhantomCore.shapeOutgoing(sealedBytes)
                PhantomCore.secureWipe(sealedBytes)
                if (finalPayload == null) {
                    // This return leaves sendGroupControlDelete itself, not only the lambda, and
                    // withLock still releases the mutex on the way out.
                    return Result.failure(IllegalStateException("shapeOutgoing returned null"))
                }

                val b64 = Base64.encodeToString(
                    finalPayload,
                    Base64.NO_WRAP,
                )
                PhantomCore.secureWipe(finalPayload)
                b64
            }
            // Running the send after the lock is released means a slow socket does not block other
            // encryptions for the same group.
            val sent = wsManager.send("group_msg", mapOf(
                "group_id" to groupId,
                "payload" to paddedBase64,
            ))
            if (sent) Result.success(Unit) else Result.failure(IllegalStateException("WS send dropped (socket not open)"))
        } catch (e: Exception) {
            // Never wipe on transient recovery issues.
            if (e.isStorageRecoveryDeferred()) throw e

            // Only exceptions that are not deferred recovery reach this point, and for critical
            // crypto errors the caller still gets Result.failure after decommissioning.
            if (isCriticalCryptoError(e)) PhantomCore.emergencyDecommission(appContext)
            Result.failure(e)
        }
    }

    /*
     * Sends a call signal to one contact, end-to-end encrypted, over the websocket. sendCallSignal
     * first refuses contacts marked compromised. Under the contact's mutex it then ensures a session,
     * builds a JSON signal, encrypts it with SignalManager, wraps the result in a type/body envelope,
     * passes that through PhantomCore.shapeOutgoing and Base64-encodes it. The websocket send happens
     * after the lock is released, and outcomes come back as a Result rather than thrown, except
     * deferred storage recovery. An untrusted identity deletes the session and tries to rebuild it
     * before failing.
     */

    // The sendCallSignal function checks the contact, prepares and encrypts the signal
    // under the per-contact lock, and sends it over the websocket, rebuilding the session
    // when the identity is untrusted.

    /**
     * Returns success only when the websocket reports the call_signal message as sent; every other
     * path gives a failure, or a rethrow for deferred storage recovery.
     */
    suspend fun sendCallSignal(
        contactId: String,
        signalType: String,
        data: String,
        isVideo: Boolean,
    ): Result<Unit> {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "[CALL-E2E] $signalType to=${contactId.take(8)}")
        }
        val contact = contactRepository.getById(contactId)
        // A contact missing from the repository is not refused here; only a non-null contact with
        // the compromised flag stops the send.
        if (contact != null && contact.compromised) {
            Log.w(TAG, "[CALL-E2E] refused: contact $contactId is compromised")
            return Result.failure(IllegalStateException("contact compromised"))
        }
        return try {
            // Session setup and encryption for a contact run inside its mutex, so they do not
            // interleave with other code that locks mutexFor for the same contact.
            val payload = mutexFor(contactId).withLock {
                ensureSession(contactId)
                val json = JSONObject().apply {
                    // isVideo is written only when true, so an audio signal carries just type and
                    // data.
                    put("type", signalType); put("data", data); if (isVideo) put("isVideo", true)
                }.toString()
                val jsonBytes = json.toByteArray(Charsets.UTF_8)
                val encrypted = try { signalManager.encrypt(contactId, json) } finally { PhantomCore.secureWipe(jsonBytes) }
                val envJson = JSONObject().apply { put("type", encrypted.type); put("body", encrypted.body) }.toString()
                val envBytes = envJson.toByteArray(Charsets.UTF_8)
                val shaped = PhantomCore.shapeOutgoing(envBytes)
                PhantomCore.secureWipe(envBytes)
                // This return leaves sendCallSignal straight from inside withLock, which still
                // releases the lock, and no payload is sent.
                if (shaped == null) return Result.failure(IllegalStateException("shapeOutgoing returned null"))
                val b64 = Base64.encodeToString(shaped, Base64.NO_WRAP)
                PhantomCore.secureWipe(shaped)
                b64
            }
            val sent = wsManager.send("call_signal", mapOf("to" to contactId, "payload" to payload))
            // A false from send becomes a failure carrying the socket-not-open message.
            if (sent) Result.success(Unit) else Result.failure(IllegalStateException("WS send dropped (socket not open)"))
        } catch (e: UntrustedIdentityException) {
            // The session is deleted before the rebuild attempt, and the caller still receives the
            // original UntrustedIdentityException.
            signalManager.deleteSession(contactId)
            // Best-effort session rebuild; any failure here keeps the original error as the result.
            try {
                mutexFor(contactId).withLock { ensureSession(contactId) }
            } catch (ignored: Exception) {
            }
            Result.failure(e)
        } catch (e: Exception) {
            // This exception escapes to the caller instead of becoming a failed Result.
            if (isStorageRecoveryDeferred(e)) throw e
            // Errors that isCriticalCryptoError flags trigger emergencyDecommission on the
            // application context before the failure is returned.
            if (isCriticalCryptoError(e)) PhantomCore.emergencyDecommission(appContext)
            Result.failure(e)
        }
    }

    /*
     * Sends an encrypted group key to one member and runs the background work for expired-message
     * cleanup and incoming messages. sendGroupKeyToMember rejects compromised contacts, then, under a
     * per-member mutex, calls ensureSession, encrypts the payload, wraps the result's type and body in
     * JSON, shapes and Base64-encodes it, and wipes the byte arrays along the way. The socket send
     * happens only after the lock is released. startReceiving launches three coroutines in the caller's
     * scope: a cleanup loop, the MessagePipelineEventCollector over the socket events, and the
     * new-message notification poster.
     */

    suspend fun sendGroupKeyToMember(memberId: String, keyPayload: String): Result<Unit> {
        if (BuildConfig.DEBUG) Log.d(TAG, "[KEY-DIST] Sending group key to ${memberId.take(8)}")

        // Do not sign/wrap/send to a compromised contact
        val memberContact = contactRepository.getById(memberId)
        // Only an explicit true flag blocks the send, so a null contact (no record for memberId)
        // continues to encryption.
        if (memberContact?.compromised == true) {
            Log.w(TAG, "[KEY-DIST] refused: member $memberId is compromised")
            return Result.failure(IllegalStateException("member compromised"))
        }

        return try {
            // All steps for the same member run one at a time under this mutex. Different members
            // do not block each other.
            val mutex = mutexFor(memberId)
            val base64Payload = mutex.withLock {
                ensureSession(memberId)
                val plainBytes = keyPayload.toByteArray()
                val encrypted = try {
                    signalManager.encrypt(memberId, keyPayload)
                } finally {
                    // This runs in finally, so the byte copy is wiped even when encrypt throws.
                    PhantomCore.secureWipe(plainBytes)
                }

                val payloadObj = JSONObject().apply {
                    put("type", encrypted.type)
                    put("body", encrypted.body)
                }
                val payloadJson = payloadObj.toString()

                val jsonBytes = payloadJson.toByteArray()
                val padded = PhantomCore.shapeOutgoing(jsonBytes)
                PhantomCore.secureWipe(jsonBytes)
                // Because withLock is inline, this return leaves sendGroupKeyToMember itself. The
                // lock is still released, and nothing is sent.
                if (padded == null) {
                    return Result.failure(IllegalStateException("shapeOutgoing returned null"))
                }
                // NO_WRAP produces a single-line string with no line breaks, ready to go into the
                // message map.
                val encoded = Base64.encodeToString(padded, Base64.NO_WRAP)
                PhantomCore.secureWipe(padded)
                encoded
            }

            // Sent after the per-member lock has been released
            val sent = wsManager.send("message", mapOf(
                "to" to memberId,
                "payload" to base64Payload,
            ))
            if (sent) Result.success(Unit) else Result.failure(IllegalStateException("WS send dropped (socket not open)"))
        } catch (e: Exception) {
            // These exceptions are rethrown to the caller instead of being turned into a Result. They
            // are checked before the crypto check, so they never trigger decommissioning.
            if (e is kotlinx.coroutines.CancellationException || isStorageRecoveryDeferred(e))
                throw e
            // After decommissioning, the caller still gets the same failure Result.
            if (isCriticalCryptoError(e)) {
                PhantomCore.emergencyDecommission(appContext)
            }
            Result.failure(e)
        }
    }

    fun startReceiving(scope: CoroutineScope) {
        // Periodically delete expired messages
        scope.launch {
            // The loop has no exit of its own. It ends only when the scope is cancelled, because
            // delay is where cancellation takes effect.
            while (true) {
                try {
                    val deletedChat = chatRepository.deleteExpired()
                    val deletedGroup = groupRepository.deleteExpiredMessages()
                    // The log appears only in debug builds, and only when at least one 1:1 or
                    // group message was removed.
                    if (deletedChat + deletedGroup > 0 && BuildConfig.DEBUG) {
                        Log.d(TAG, "Expired messages cleaned: 1:1=$deletedChat, group=$deletedGroup")
                    }
                } catch (_: Exception) {
                    // Cleanup failure is non-fatal, will retry on next cycle
                }
                // The wait starts after each pass ends, so passes begin 30 s plus cleanup time
                // apart.
                delay(CLEANUP_INTERVAL_MS)
            }
        }

        scope.launch {
            // Events are handled one after another by the collector, which routes each to its
            // handler. A slow message delays the next one.
            wsManager.events.collect(MessagePipelineEventCollector(this@MessagePipelineImpl, scope))
        }

        // Each stored incoming message posts the new-message notification.
        scope.launch {
            notificationEvents.collect { postMessageNotification(it) }
        }
    }

    private suspend fun postMessageNotification(event: NotificationEvent) {
        try {
            val nm = appContext.getSystemService(NotificationManager::class.java) ?: return
            if (nm.getNotificationChannel(MESSAGES_CHANNEL_ID) == null) {
                nm.createNotificationChannel(NotificationChannel(
                    MESSAGES_CHANNEL_ID,
                    appContext.getString(R.string.notif_channel_messages),
                    NotificationManager.IMPORTANCE_HIGH
                ))
            }
            // The title names the chat; dead drops stay anonymous. No message text is shown.
            val title = when {
                event.isDeadDrop -> appContext.getString(R.string.app_name)
                event.isGroup -> groupRepository.getById(event.senderId)?.name
                else -> contactRepository.getById(event.senderId)?.let { it.alias ?: it.nickname }
            } ?: appContext.getString(R.string.app_name)
            val launch = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            val pending = launch?.let {
                PendingIntent.getActivity(appContext, event.senderId.hashCode(), it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
            val builder = NotificationCompat.Builder(appContext, MESSAGES_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(appContext.getString(R.string.notif_channel_messages))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
            pending?.let { builder.setContentIntent(it) }
            // One notification per chat: a newer message replaces it.
            nm.notify(event.senderId.hashCode(), builder.build())
        } catch (e: Exception) {
            Log.w(TAG, "Message notification failed: ${e.message}")
        }
    }

    /*
     * Shares this device's inbox queue ids with contacts over the WebSocket connection, one queue per
     * contact. The contact store supplies or creates each id, picks who is due, and each successful
     * send is stamped back into the store.
     */

    /** Sends each contact not synced in the last seven days our inbox queue id for it
     *  and records the sync time for each contact the message went out to. */
    internal suspend fun exchangeQueueIds() {
        try {
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the Long operand makes the final product a
            // Long.
            val sevenDaysMs = 7 * 24 * 60 * 60 * 1000L
            val since = System.currentTimeMillis() - sevenDaysMs
            val contacts = contactRepository.findUnsyncedSince(since)
            for (c in contacts) {
                val myQid = contactRepository.myInboxQueueIdFor(c.userId)
                val sent = wsManager.send("queue_id_exchange", mapOf(
                    "to" to c.userId,
                    "my_inbox_queue_id" to myQid
                ))
                if (sent) {
                    // The time is stamped only after a successful send, so contacts whose send
                    // failed stay unsynced and are picked again on the next call.
                    contactRepository.setQueueIdSyncedAt(c.userId, System.currentTimeMillis())
                    // handleRelayedBlob finds the sender of a relayed blob by this id.
                    contactRepository.setMyInboxQueueId(c.userId, myQid)
                    if (BuildConfig.DEBUG) Log.d("MsgPipeline", "[RELAY] queue_id_exchange sent to=${c.userId.take(8)}")
                } else {
                    if (BuildConfig.DEBUG) Log.w("MsgPipeline", "[RELAY] queue_id_exchange send failed for ${c.userId.take(8)}")
                }
            }
        } catch (e: Exception) {
            // Any exception ends the whole pass, including one thrown by the id lookup, but
            // contacts already stamped keep their new sync time.
            if (BuildConfig.DEBUG) Log.w("MsgPipeline", "[RELAY] exchangeQueueIds failed: ${e.message}")
        }
    }

    /*
     * Drains queued direct messages from the sync API page by page, then the queued messages of every
     * locally known group, passing each message on for processing and acknowledging the processed ids
     * afterwards. Groups come from the first emission of the local group flow. Errors are swallowed:
     * one failing group does not stop the others, but a failure during the direct-message phase skips
     * group sync entirely.
     */

    // ── Pending-queue sync ────────────────────────────────────────────────────

    /** Fetch any queued offline messages from the server, process them, and ACK. */
    suspend fun fetchPending() {
        try {
            var afterId = 0L
            // Paging stops on an empty page, when has_more is false, or after 50 pages; anything
            // left waits for the next fetchPending call.
            for (page in 1..50) { // max 50 pages × 100 items = 5000 max per sync cycle
                val response = api.getPendingMessages(100, afterId)
                if (response.messages.isEmpty()) break

                val ackIds = response.messages.map { it.id }
                response.messages.forEach { dto ->
                    processPendingMessage(
                        serverId = dto.id,
                        fromUser = dto.fromUser,
                        encryptedPayload = dto.encryptedPayload,
                        createdAt = dto.createdAt,
                    )
                }
                if (ackIds.isNotEmpty()) {
                    // Acks go out only after every message on the page was processed, so a
                    // processing exception leaves that page unacknowledged.
                    api.ackMessages(AckMessagesRequest(ackIds))
                }

                // The server's next_after_id replaces the cursor, so each page starts after the
                // last one.
                afterId = response.next_after_id
                if (!response.has_more) break
            }

            // ── Group messages ──────────────────────────────────────────────────
            // Query all local groups and sync pending messages for each
            val localGroups = groupRepository.observeGroups().first()
            localGroups.forEach { group ->
                try {
                    // Group messages are fetched in a single unpaged call per group.
                    val groupResponse = api.getGroupPendingMessages(group.id)
                    val groupAckIds = groupResponse.messages.map { it.id }
                    groupResponse.messages.forEach { dto ->
                        processGroupPendingMessage(dto)
                    }
                    if (groupAckIds.isNotEmpty()) {
                        api.ackGroupMessages(
                            group.id,
                            AckGroupMessagesRequest(groupAckIds),
                        )
                    }
                } catch (e: Exception) {
                    // Not fatal; continue with next group
                }
            }
        } catch (e: Exception) {
            // Not fatal
        }
    }

    // ── Send actions ─────────────────────────────────────────────────────────

    /** Send a typing indicator to [toUserId]. */
    fun sendTyping(toUserId: String) {
        // This is a single websocket event carrying only the recipient id under "to".
        wsManager.send("typing", mapOf("to" to toUserId))
    }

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
                if (isStorageRecoveryDeferred(e)) {
                    unmarkSeen("1:1/$serverId")
                    throw e
                }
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
                            createdBy = event.from,
                            createdAt = System.currentTimeMillis(),
                            isDeadDrop = true,
                            dropBoxId = boxId,
                            dropInvitePolicy = data.invitePolicy ?: "creator_only"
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
            ttl = ephemeralTtl,
            expiresAt = ephemeralExpiresAt,
            burnOnRead = parsed.burnOnRead,
            replyTo = replyTo,
            isForwarded = parsed.isForwarded,
            isRich = parsed.isRich,
            serverSeq = event.id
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
                val target = groupRepository.getGroupMessageDomainById(targetMsgId)
                if (target != null && target.from == event.from) {
                    groupRepository.deleteMessage(targetMsgId)
                    if (BuildConfig.DEBUG) android.util.Log.d("MsgPipeline", "[RECV] group control_delete target=$targetMsgId group=${event.groupId.take(8)}")
                } else {
                    android.util.Log.w("MsgPipeline", "Ignored group control_delete ${targetMsgId.take(8)}: not found / not author")
                }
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
            from = event.from,
            fromNickname = event.fromNickname,
            text = parsed.text,
            timestamp = sentMs,
            status = MessageStatus.DELIVERED,
            attachment = parsed.attachment,
            attachments = parsed.attachments,
            ttl = parsed.ttl,
            expiresAt = expiresAt,
            burnOnRead = parsed.burnOnRead,
            replyTo = resolvedReplyTo,
            isForwarded = parsed.isForwarded,
            isRich = parsed.isRich,
            serverSeq = event.id,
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
        _notificationEvents.tryEmit(NotificationEvent(event.groupId, isGroup = true))
        wsManager.send("group_delivery_ack", mapOf("message_id" to event.id.toString(), "group_id" to event.groupId))
        } finally {
            org.evvato.sync.native_.PhantomCore.secureWipe(plaintextBytes)
        }
    }



    internal fun handleSent(event: WsEvent.MessageSent) {
        val cmid = event.clientMsgId ?: return
        pendingSent.remove(cmid)?.complete(SentAck(event.messageId, event.timestamp))
    }

    internal fun handleGroupSent(event: WsEvent.GroupMessageSent) {
        if (BuildConfig.DEBUG) Log.d(TAG, "[GROUP-SENT] received clientMsgId=${event.clientMsgId} serverId=${event.messageId} pendingKeys=${pendingSent.keys}")
        val cmid = event.clientMsgId ?: return
        pendingSent.remove(cmid)?.complete(SentAck(event.messageId, event.timestamp))
    }

    internal suspend fun handleDelivered(event: WsEvent.MessageDelivered) {
        val updated = chatRepository.updateStatusByServerSeq(event.messageId, "Delivered")
        Log.d(TAG, "[DELIVERED] server_seq=${event.messageId} rows=$updated")
    }

    // Все исходящие сообщения до last_read_seq включительно помечаются прочитанными.
    internal suspend fun handleRead(event: WsEvent.MessagesRead) {
        chatRepository.markRead(event.from)
        val lastReadSeq = event.lastRead.toLongOrNull() ?: return
        val updated = chatRepository.markOutgoingReadUpTo(event.from, lastReadSeq, "Read")
        Log.d(TAG, "[READ] peer=${event.from.take(8)} last_read_seq=$lastReadSeq rows=$updated")
    }

    internal suspend fun handleGroupRead(event: WsEvent.GroupRead) {
        val lastReadSeq = event.lastRead.toLongOrNull() ?: return
        val updated = groupRepository.markOutgoingGroupReadUpTo(event.groupId, lastReadSeq, "READ".lowercase())
        // Пишем в group_message_reads пары (msg, reader) для своих сообщений
        // до last_read_seq. Один читатель на пачку.
        val selfId = settingsRepository.userId.first() ?: return
        val ownMessages = groupRepository.getOwnGroupMessagesUpTo(event.groupId, selfId, lastReadSeq)
        val now = System.currentTimeMillis()
        for (m in ownMessages) {
            groupMessageReadDao.insert(GroupMessageReadEntity(m.id, event.from, now))
        }
        Log.d(TAG, "[GROUP-READ] reader=${event.from.take(8)} group=${event.groupId.take(8)} last_read_seq=$lastReadSeq rows=$updated persistedReaders=${ownMessages.size}")
    }

    // ──────────────────────────────────────────────────────────────
    // Remote delete / edit / reactions
    // ──────────────────────────────────────────────────────────────

    /**
     * Удалить сообщение, пришедшее с сервера (удалённый пир написал
     * delete_message).
     */
    internal suspend fun handleRemoteDelete(event: WsEvent.MessageDeleted) {
        Log.d(TAG, "Remote delete_message: id=${event.messageId} from=${event.from.take(8)}")
        val target = chatRepository.getMessageById(event.messageId)
        if (target == null || target.fromUser != event.from) {
            Log.w(TAG, "Ignored delete_message ${event.messageId.take(8)}: not found / not author")
            return
        }
        chatRepository.deleteMessage(event.messageId)
    }

    internal suspend fun handleRemoteGroupDelete(event: WsEvent.GroupMessageDeleted) {
        Log.d(TAG, "Remote group_delete_message: id=${event.messageId} group=${event.groupId.take(8)}")
        groupRepository.deleteMessage(event.messageId)
    }

    /**
     * Обновить текст сообщения, пришедший с сервера (удалённый пир
     * написал edit_message).
     */
    internal suspend fun handleRemoteEdit(event: WsEvent.MessageEdited) {
        Log.d(TAG, "Remote edit_message: id=${event.messageId} from=${event.from.take(8)}")
        val target = chatRepository.getMessageById(event.messageId)
        if (target == null || target.fromUser != event.from) {
            Log.w(TAG, "Ignored edit_message ${event.messageId.take(8)}: not found / not author")
            return
        }
        chatRepository.updateText(event.messageId, event.text)
    }

    /**
     * Обновить реакции на сообщение.
     * Загружает текущие реакции → объединяет → обновляет.
     */
    internal suspend fun handleRemoteReaction(event: WsEvent.Reaction) {
        Log.d(TAG, "Remote reaction: id=${event.messageId} from=${event.from.take(8)} emoji=${event.emoji} action=${event.action}")
        val msg = chatRepository.getMessageById(event.messageId) ?: return

        val existing: Map<String, MutableList<String>> = try {
            msg.reactionsJson?.let { json ->
                val arrays = JSONObject(json)
                buildMap<String, MutableList<String>> {
                    val keys = arrays.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val arr = arrays.getJSONArray(key)
                        val list = mutableListOf<String>()
                        for (i in 0 until arr.length()) list.add(arr.getString(i))
                        put(key, list)
                    }
                }
            } ?: emptyMap()
        } catch (_: Exception) {
            emptyMap()
        }

        val mutable = existing.toMutableMap()
        val users = mutable.getOrPut(event.emoji) { mutableListOf() }
        if (event.action == "remove") {
            users.remove(event.from)
            if (users.isEmpty()) mutable.remove(event.emoji)
        } else {
            if (event.from !in users) users.add(event.from)
        }

        val newJson = if (mutable.isEmpty()) null else {
            JSONObject(mutable.mapValues { (_, v) -> JSONArray(v) }).toString()
        }
        chatRepository.updateReactions(event.messageId, newJson)
    }

    /*
     * Applies real-time sync events to local storage. A group reaction event is merged into the
     * message's stored reaction JSON. A new contact is upserted. Group events create, change
     * membership of, delete or rename local groups. Only the "created" case calls the server, fetching
     * full group details before writing the group and its members. The handlers share no state beyond
     * the injected repositories, so they can be called in any order.
     */
    // ── Remote group reaction ──────────────────────────────────────────────────

    suspend fun handleGroupReaction(event: WsEvent.GroupReaction) {
        Log.d("MsgPipeline", "Remote group reaction: id=${event.messageId} group=${event.groupId} from=${event.from.take(8)} emoji=${event.emoji} action=${event.action}")
        // Reactions to messages that aren't stored locally are dropped.
        val msg = groupRepository.getGroupMessageById(event.messageId) ?: return

        // Builds a mutable map from emoji to a list of user ids, e.g. {"👍":["a","b"]} becomes 👍 →
        // [a, b]. Null or malformed JSON yields an empty map, so a corrupt value is overwritten
        // instead of aborting the event.
        val reactions = try {
            msg.reactionsJson?.let { json ->
                val obj = JSONObject(json)
                val map = mutableMapOf<String, MutableList<String>>()
                obj.keys().forEach { key ->
                    val arr = obj.getJSONArray(key)
                    map[key] = mutableListOf<String>().also { list ->
                        for (i in 0 until arr.length()) list.add(arr.getString(i))
                    }
                }
                map
            } ?: mutableMapOf()
        } catch (_: Exception) { mutableMapOf() }

        // getOrPut inserts an empty list even for a removal. The empty-check below deletes it
        // again, so empty arrays are never persisted.
        val users = reactions.getOrPut(event.emoji) { mutableListOf() }
        if (event.action == "remove") {
            users.remove(event.from)
            if (users.isEmpty()) reactions.remove(event.emoji)
        } else if (!users.contains(event.from)) {
            users.add(event.from)
        }

        // When no reactions remain, null is stored rather than "{}", matching how a missing value
        // is parsed above.
        val newJson = if (reactions.isEmpty()) null
        else JSONObject(reactions.mapValues { JSONArray(it.value) }).toString()
        groupRepository.updateReactions(event.messageId, newJson)
    }

    // ── New contact via invitation ───────────────────────────────────────────

    suspend fun handleNewContact(event: WsEvent.NewContact) {
        Log.d("MsgPipeline", "New contact via invite: ${event.nickname} (${event.userId.take(8)})")
        // An upsert, so a repeated invite for the same user id replaces the stored nickname.
        contactRepository.upsert(Contact(event.userId, event.nickname))
        // A contact who redeemed our invite names its inbox queue for us: relays to it go there.
        event.senderInboxQueueId?.let { contactRepository.setPeerInboxQueueId(event.userId, it) }
    }

    // ── Group membership/metadata updates ────────────────────────────────────

    suspend fun handleGroupUpdate(event: WsEvent.GroupUpdate) {
        val action = event.action
        val groupId = event.groupId
        Log.d("MsgPipeline", "Group update: action=$action, groupId=${groupId?.take(8)}, name=${event.groupName}")
        // Actions not listed here are ignored. Each branch returns early when a field it needs is
        // null.
        when (action) {
            "created" -> {
                groupId ?: return
                try {
                    val detail = api.getGroupInfo(groupId)
                    // createdAt is parsed as an ISO-8601 instant. If parsing fails, the current
                    // time is used so the group is still stored.
                    val createdAtMs = try {
                        java.time.Instant.parse(detail.createdAt).toEpochMilli()
                    } catch (_: Exception) { System.currentTimeMillis() }
                    groupRepository.upsert(
                        org.evvato.sync.data.model.Group(
                            detail.id, detail.name, detail.createdBy, createdAtMs,
                        ),
                        true,
                    )
                    val members = detail.members.map { dto ->
                        org.evvato.sync.data.model.GroupMember(
                            dto.userId, dto.nickname,
                            if (dto.role == "admin") org.evvato.sync.data.model.GroupRole.ADMIN
                            else org.evvato.sync.data.model.GroupRole.MEMBER,
                        )
                    }
                    groupRepository.upsertMembers(groupId, members)
                    Log.d("MsgPipeline", "Group '${detail.name}' synced with ${members.size} members")
                } catch (e: Exception) {
                    Log.w("MsgPipeline", "Failed to fetch group info for $groupId: ${e.message}")
                }
            }
            "member_added" -> {
                groupId ?: return
                val memberId = event.memberId ?: return
                // A missing nickname falls back to the first eight characters of the member id.
                val nickname = event.memberNickname ?: memberId.take(8)
                groupRepository.upsertMembers(
                    groupId, listOf(org.evvato.sync.data.model.GroupMember(
                        memberId, nickname, org.evvato.sync.data.model.GroupRole.MEMBER,
                    ))
                )
                Log.d("MsgPipeline", "Member $nickname added to group ${groupId.take(8)}")
            }
            "member_removed", "member_left" -> {
                groupId ?: return
                val memberId = event.memberId ?: return
                val myId = settingsRepository.userId.first() ?: ""
                // If the departing member is the local user, the whole group is deleted locally
                // instead of one membership row.
                if (memberId != myId) {
                    groupRepository.removeMember(groupId, memberId)
                    Log.d("MsgPipeline", "Member ${memberId.take(8)} removed from group ${groupId.take(8)}")
                } else {
                    groupRepository.deleteGroup(groupId)
                    Log.d("MsgPipeline", "Removed from group ${groupId.take(8)}")
                }
            }
            "renamed" -> {
                groupId ?: return
                val newName = event.groupName ?: return
                groupRepository.rename(groupId, newName)
                Log.d("MsgPipeline", "Group ${groupId.take(8)} renamed to '$newName'")
            }
        }
    }

    /*
     * Pulls contacts and groups from the sync API into the local contact and group repositories.
     * syncContacts applies each returned contact's nickname and deleted flag. syncGroups fetches full
     * info only for groups not yet stored locally, and only fetches an avatar for stored groups that
     * have none. Both methods catch and log every exception, so callers never see a failure, and
     * writes made before a failure stay in place.
     */
    // ── Sync ──────────────────────────────────────────────────────────────────

    suspend fun syncContacts() {
        try {
            val response = api.getRelatedContacts()
            for (contact in response.contacts) {
                // The nickname is written for every contact, including deleted ones, before the
                // deleted flag is set.
                contactRepository.insertOrUpdateNickname(contact.id, contact.nickname)
                if (contact.is_deleted) {
                    // Only a true flag is applied, so a contact arriving with is_deleted false
                    // does not clear an earlier deleted mark.
                    contactRepository.setDeleted(contact.id, true)
                }
            }
            if (response.contacts.isNotEmpty()) {
                android.util.Log.d("MsgPipeline", "Synced ${response.contacts.size} contacts from server")
            }
        } catch (e: Exception) {
            android.util.Log.w("MsgPipeline", "Contact sync failed: ${e.message}")
        }
    }

    suspend fun syncGroups() {
        try {
            val groups = api.getGroups()
            for (groupDto in groups.groups) {
                // Stored groups are skipped here, so name or member changes on the server are not
                // pulled in.
                val existing = groupRepository.getById(groupDto.id)
                if (existing != null) {
                    if (existing.avatarUri == null) fetchAndApplyGroupAvatar(groupDto.id)
                    continue
                }
                // Each new group has its own try, so a failing group is logged and the loop moves
                // on to the next one.
                try {
                    val info = api.getGroupInfo(groupDto.id)
                    groupRepository.upsert(
                        org.evvato.sync.data.model.Group(
                            id = info.id,
                            name = info.name,
                            createdBy = info.createdBy,
                            createdAt = try {
                                // A createdAt that does not parse falls back to the current time
                                // instead of failing the group.
                                java.time.Instant.parse(info.createdAt).toEpochMilli()
                            } catch (_: Exception) {
                                System.currentTimeMillis()
                            }
                        )
                    )
                    groupRepository.upsertMembers(
                        info.id,
                        info.members.map { m ->
                            org.evvato.sync.data.model.GroupMember(
                                userId = m.userId,
                                nickname = m.nickname,
                                role = if (m.role == "admin") org.evvato.sync.data.model.GroupRole.ADMIN
                                       else org.evvato.sync.data.model.GroupRole.MEMBER
                            )
                        }
                    )
                    android.util.Log.d("MsgPipeline", "Synced new group '${info.name}' with ${info.members.size} members")
                    // Load avatar for this newly discovered group
                    fetchAndApplyGroupAvatar(info.id)
                } catch (e: Exception) {
                    // Only the first 8 characters of the id are logged.
                    android.util.Log.w("MsgPipeline", "Failed to sync group ${groupDto.id.take(8)}: ${e.message}")
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("MsgPipeline", "Group sync failed: ${e.message}")
        }
    }

    /*
     * Message pipeline. Among other things it handles incoming and outgoing
     * avatar updates: decoding and storing avatar images, fetching group avatars
     * from the server, and broadcasting avatar changes over the websocket.
     */

    /**
     * Decodes a contact's avatar pushed over the websocket and stores it as
     * avatars/contact_<sender>.jpg under filesDir, then gives the local URI to
     * contactRepository. Every failure along the way is logged and swallowed, so the caller
     * never sees an exception.
     */
    internal suspend fun handleAvatarUpdate(event: WsEvent.AvatarUpdate) {
        try {
            val avatar = event.avatar
            if (avatar.isBlank()) return

            // The empty default means input without a "base64," marker ends here. For example,
            // "data:image/jpeg;base64,QUJD" yields "QUJD"; only the text after the first marker is
            // kept.
            val base64Part = avatar.substringAfter("base64,", "")
            if (base64Part.isEmpty()) return

            // Malformed base64 makes decode throw IllegalArgumentException, which the outer catch
            // logs.
            val bytes = Base64.decode(base64Part, Base64.NO_WRAP)
            val avatarDir = File(appContext.filesDir, "avatars").apply { mkdirs() }
            // The sender id becomes part of a file name, so it goes through avatarFileIn. An id
            // containing "../" or "/" fails the check there and is only logged.
            val avatarFile = avatarFileIn(avatarDir, "contact_${event.from}.jpg")
            // writeBytes replaces any earlier file for the same sender, so each contact keeps at
            // most one avatar file.
            avatarFile.writeBytes(bytes)

            // The path stays the same across updates, so the appended "?t=<millis>" makes each
            // stored URI string differ. The broadcast methods strip this suffix again with
            // substringBefore("?").
            val localUri = avatarFile.toURI().toString() + "?t=${System.currentTimeMillis()}"
            contactRepository.setAvatarUriFromRemote(event.from, localUri)

            // Only the first 8 characters of the sender id are logged.
            Log.d(TAG, "Avatar received from ${event.from.take(8)}, saved ${bytes.size} bytes")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to handle avatar update: ${e.message}")
        }
    }

    /** Handle a remote group avatar update - decode the base64 image, persist as group_<id>.jpg, update group entity. */
    internal suspend fun handleGroupAvatarUpdate(event: WsEvent.GroupAvatarUpdate) {
        try {
            val avatar = event.avatar
            if (avatar.isBlank()) return
            // Uses the same prefix parsing as the contact path: a missing "base64," marker or an
            // empty payload stops here without touching the group.
            val base64Part = avatar.substringAfter("base64,", "")
            if (base64Part.isEmpty()) return
            val bytes = Base64.decode(base64Part, Base64.NO_WRAP)
            val avatarDir = File(appContext.filesDir, "avatars").apply { mkdirs() }
            // The group id is checked by avatarFileIn just like a contact id.
            val avatarFile = avatarFileIn(avatarDir, "group_${event.groupId}.jpg")
            avatarFile.writeBytes(bytes)
            val localUri = avatarFile.toURI().toString() + "?t=${System.currentTimeMillis()}"
            groupRepository.updateAvatar(event.groupId, localUri)
            Log.d(TAG, "Group avatar received for ${event.groupId}, saved ${bytes.size} bytes")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to handle group avatar update: ${e.message}")
        }
    }

    /** Fetch a group's current avatar from the server and persist it locally. */
    internal suspend fun fetchAndApplyGroupAvatar(groupId: String) {
        try {
            // A non-2xx response or a null body returns silently, leaving any existing local group
            // avatar unchanged.
            val response = api.fetchGroupAvatar(groupId)
            if (!response.isSuccessful) return
            val body = response.body() ?: return
            // The server value must carry the "base64," marker. A bare base64 string yields an
            // empty part and is ignored.
            val base64Part = body.avatarBase64.substringAfter("base64,", "")
            if (base64Part.isEmpty()) return
            val bytes = Base64.decode(base64Part, Base64.NO_WRAP)
            val avatarDir = File(appContext.filesDir, "avatars").apply { mkdirs() }
            // This is the same file name the websocket handler uses, so the fetched image and a
            // pushed image overwrite each other.
            val avatarFile = avatarFileIn(avatarDir, "group_${groupId}.jpg")
            avatarFile.writeBytes(bytes)
            val localUri = avatarFile.toURI().toString() + "?t=${System.currentTimeMillis()}"
            groupRepository.updateAvatar(groupId, localUri)
            Log.d(TAG, "Fetched group avatar for $groupId (${bytes.size} bytes)")
        } catch (e: Exception) {
            Log.w(TAG, "fetchAndApplyGroupAvatar failed for $groupId: ${e.message}")
        }
    }

    /**
     * Broadcast a group avatar update to group members via WebSocket.
     */
    suspend fun broadcastGroupAvatar(groupId: String, avatarUri: String) {
        try {
            // Removes the "?t=" suffix added when the avatar was saved. For example,
            // "file:/x/avatars/group_g1.jpg?t=5" gives the path "/x/avatars/group_g1.jpg".
            val stripped = avatarUri.substringBefore("?")
            val uri = Uri.parse(stripped)
            // A URI with no path component ends the call with no upload and no broadcast.
            val path = uri.path ?: return
            val file = File(path)
            if (!file.exists()) return
            val bytes = file.readBytes()
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // The MIME type is always written as image/jpeg. Receivers only read what follows
            // "base64,".
            val data = "data:image/jpeg;base64,$b64"
            // Persist to the server as well; a failed upload is only logged
            // and the WS broadcast still goes out.
            try {
                api.uploadGroupAvatar(groupId, UploadGroupAvatarRequest(data))
            } catch (e: Exception) {
                Log.w(TAG, "Failed to persist group avatar to server: ${e.message}")
            }
            // Here the server upload runs before the websocket send; in broadcastOwnAvatar the
            // order is reversed.
            wsManager.send("group_avatar_update", mapOf("groupId" to groupId, "avatar" to data))
            Log.d(TAG, "Broadcast group avatar $groupId (${bytes.size} bytes)")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to broadcast group avatar: ${e.message}")
        }
    }

    /**
     * Broadcast own avatar to contacts via WebSocket.
     * Sent as message type "avatar_update" with the data URI under the "avatar" key.
     */
    internal suspend fun broadcastOwnAvatar() {
        try {
            // first() reads the current setting once. A null avatar URI means there is nothing to
            // broadcast.
            val avatarUri = settingsRepository.avatarUri.first() ?: return
            val stripped = avatarUri.substringBefore("?")
            val uri = Uri.parse(stripped)
            val path = uri.path ?: return
            val file = File(path)
            if (!file.exists()) return
            val bytes = file.readBytes()
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            val dataUri = "data:image/jpeg;base64,$b64"
            // The send happens before the upload, so contacts get the avatar even if the upload
            // then fails.
            wsManager.send("avatar_update", mapOf("avatar" to dataUri))
            // Also upload to the server; a failed upload is only logged.
            try {
                api.uploadAvatar(UploadAvatarRequest(avatar_base64 = dataUri))
            } catch (e: Exception) {
                Log.w(TAG, "Avatar server-upload failed: ${e.message}")
            }
            Log.d(TAG, "Broadcast own avatar (${bytes.size} bytes)")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to broadcast avatar: ${e.message}")
        }
    }

    /** Resolve an avatar file name inside [dir], rejecting names that lead outside it. */
    private fun avatarFileIn(dir: File, name: String): File {
        val file = File(dir, name)
        // Comparing canonical forms resolves ".." and links. Any name that lands outside the
        // directory, or in a subdirectory of it, fails the check. The resulting
        // IllegalArgumentException is caught by each caller.
        require(file.canonicalFile.parentFile == dir.canonicalFile) { "Invalid avatar file name" }
        return file
    }

    /*
     * Recovers outgoing messages that failed to send and routes incoming HTTP messages into the same
     * receive path as socket events. retrySendFailed first marks direct and group messages still
     * SENDING past a 30-second cutoff as FAILED, then resends each failed message one at a time with a
     * pause between them. Attempts are counted per message id in one in-memory map shared by both
     * loops. handleIncomingHttpMessage and processPendingMessage each build a WsEvent.IncomingMessage
     * and pass it to receiveMessage.
     */

    private val MAX_RETRIES = 5

    suspend fun retrySendFailed() {
        try {
            val staleThresholdMs = 30_000L
            // For example, with the clock at 100_000 ms the cutoff is 70_000, the value both
            // repositories get for judging a SENDING message as stale.
            val cutoffTs = System.currentTimeMillis() - staleThresholdMs
            // Stale rows are flipped before the failed lists are read, so the same pass can resend
            // them.
            val directFlipped = chatRepository.markStaleSendingAsFailed(cutoffTs)
            val groupFlipped = groupRepository.markStaleSendingAsFailed(cutoffTs)
            if (directFlipped + groupFlipped > 0) {
                Log.d(TAG, "Stale SENDING -> FAILED: 1:1=$directFlipped group=$groupFlipped")
            }

            val failedDirectMessages = chatRepository.getFailedMessages()
            if (failedDirectMessages.isNotEmpty()) {
                Log.d(TAG, "Retrying ${failedDirectMessages.size} failed 1:1 messages")
            }
            for (msg in failedDirectMessages) {
                val attempts = retryAttempts[msg.id] ?: 0
                // The check comes before the increment, so stored counts 0 to 4 are let through.
                // That allows five sends per id, and the sixth pass sees 5 and skips.
                if (attempts >= MAX_RETRIES) {
                    Log.w(TAG, "Message ${msg.id.take(8)} exceeded max retries ($MAX_RETRIES), skipping")
                    continue
                }
                // The count is raised before sending, so an attempt that throws still counts
                // toward the cap.
                retryAttempts[msg.id] = attempts + 1
                chatRepository.updateStatus(msg.id, "Sending")
                val result = sendMessage(msg, msg.to)
                if (result.isSuccess) {
                    retryAttempts.remove(msg.id)
                    Log.d(TAG, "Retry succeeded for message ${msg.id.take(8)}")
                } else {
                    Log.w(TAG, "Retry #${attempts + 1} failed for message ${msg.id.take(8)}")
                }
                // Small delay between retries
                delay(500)
            }

            val failedGroupMessages = groupRepository.getFailedMessages()
            if (failedGroupMessages.isNotEmpty()) {
                Log.d(TAG, "Retrying ${failedGroupMessages.size} failed group messages")
            }
            for (msg in failedGroupMessages) {
                val attempts = retryAttempts[msg.id] ?: 0
                if (attempts >= MAX_RETRIES) {
                    Log.w(TAG, "Group message ${msg.id.take(8)} exceeded max retries ($MAX_RETRIES), skipping")
                    continue
                }
                retryAttempts[msg.id] = attempts + 1
                groupRepository.updateStatus(msg.id, "SENDING")
                val result = sendGroupMessage(msg)
                if (result.isSuccess) {
                    retryAttempts.remove(msg.id)
                    Log.d(TAG, "Group retry succeeded for message ${msg.id.take(8)}")
                } else {
                    Log.w(TAG, "Group retry #${attempts + 1} failed for message ${msg.id.take(8)}")
                }
                delay(500)
            }
        } catch (e: Exception) {
            // Any exception ends the whole pass, and the messages not yet reached wait for the
            // next call.
            Log.w(TAG, "retrySendFailed error: ${e.message}")
        }
    }

    /**
     * Handle a message received over HTTP by passing it to receiveMessage().
     */
    suspend fun handleIncomingHttpMessage(dto: IncomingMessageDto) {
        // Drop messages whose id is not numeric.
        val longId = dto.id.toLongOrNull() ?: run {
            if (BuildConfig.DEBUG) Log.w(TAG, "[HTTP-RECV] non-numeric id '${dto.id}', dropping")
            return
        }
        val payload = dto.payload ?: run {
            if (BuildConfig.DEBUG) Log.w(TAG, "[HTTP-RECV] id=${dto.id} null payload, dropping")
            return
        }
        // Converts epoch milliseconds to an ISO-8601 string, so 0 becomes "1970-01-01T00:00:00Z",
        // because the event carries its timestamp as text.
        val timestampStr = Instant.ofEpochMilli(dto.timestamp).toString()
        receiveMessage(WsEvent.IncomingMessage(longId, dto.senderId, payload, timestampStr))
    }

    private suspend fun processPendingMessage(serverId: Long, fromUser: String, encryptedPayload: String, createdAt: String) {
        // Wraps the stored fields in the socket event type so pending messages take the same route
        // as live ones.
        val fakeEvent = WsEvent.IncomingMessage(serverId, fromUser, encryptedPayload, createdAt)
        receiveMessage(fakeEvent)
    }

    /*
     * Turns outgoing message content into the plaintext strings that get encrypted, and sets up what
     * sending needs: a session with the recipient and enough local pre-keys. Pending group messages
     * from the server are rewrapped as WsEvent.GroupMessage and handed to receiveGroupMessage.
     * Sessions are created lazily: a recipient with no stored session gets a key bundle fetched from
     * the server before initSession. Text with no metadata goes out unchanged; otherwise text,
     * metadata and attachments are packed into one JSON object, with attachment files inlined as
     * base64 data URIs. Pre-key top-up is best effort and swallows every failure.
     */
    // ── Pending / Offline Queue ──────────────────────────────────────────────

    private suspend fun processGroupPendingMessage(dto: GroupPendingMessageDto) {
        // Copies the dto's id, group, sender user, ciphertext and timestamp straight into the
        // event; the dto carries no sender nickname.
        val event = WsEvent.GroupMessage(
            id = dto.id,
            groupId = dto.groupId,
            from = dto.fromUser,
            fromNickname = "",
            payload = dto.encryptedPayload,
            timestamp = dto.createdAt,
        )
        receiveGroupMessage(event)
    }

    // ── Session ──────────────────────────────────────────────────────────────

    private suspend fun ensureSession(recipientUserId: String) {
        // Returning early means a known recipient costs no network call.
        if (signalManager.hasSession(recipientUserId)) {
            if (BuildConfig.DEBUG) Log.d("MsgPipeline", "[SESSION] Existing session for $recipientUserId")
            // Session already exists — no bundle needed
            return
        }

        if (BuildConfig.DEBUG) Log.d("MsgPipeline", "[SESSION] No session for $recipientUserId, fetching key bundle from server...")

        // Nothing here catches errors, so a failed fetch propagates to the caller and no session
        // is created.
        val keyBundle = api.getKeyBundle(recipientUserId)

        if (BuildConfig.DEBUG) Log.d("MsgPipeline", "[SESSION] Key bundle received for $recipientUserId (hasOneTimePreKey=${keyBundle.oneTimePreKey != null})")

        // When the bundle has no one-time pre-key, both its id and key are passed as null.
        signalManager.initSession(
            recipientId = recipientUserId,
            bundle = SignalManager.ServerPreKeyBundle(
                identityKey = keyBundle.identityKey,
                signedPreKey = keyBundle.signedPreKey,
                signedPreKeyId = keyBundle.signedPreKeyId,
                signedPreKeySignature = keyBundle.signedPreKeySignature,
                oneTimePreKeyId = keyBundle.oneTimePreKey?.keyId,
                oneTimePreKey = keyBundle.oneTimePreKey?.publicKey,
                registrationId = keyBundle.registrationId,
            )
        )
    }

    // ── Pre-key replenishment ────────────────────────────────────────────────

    private suspend fun replenishPreKeysIfNeeded() {
        // Top up when fewer than 20 local pre-keys remain
        try {
            // The threshold is strict: 19 local keys triggers a top-up, 20 does not.
            if (keyGenerator.localPreKeyCount() < PRE_KEY_THRESHOLD) {
                val newKeys = keyGenerator.generateReplenishPreKeys()
                // Any exception from counting, generating or uploading is swallowed, so callers
                // never see a failed top-up.
                api.replenishKeys(ReplenishKeysRequest(
                    preKeys = newKeys.map {
                        org.evvato.sync.network.api.dto.PreKeyDto(it.keyId, it.publicKey)
                    }
                ))
            }
        } catch (_: Exception) { /* silent background op */ }
    }

    // ── Payload builder ──────────────────────────────────────────────────────

    private fun buildPlaintext(
        text: String,
        ttl: EphemeralTtl,
        attachment: Attachment?,
        burnOnRead: Boolean = false,
        replyTo: ReplyTo? = null,
        msgId: String? = null,
        senderUserId: String? = null,
        attachments: List<Attachment> = emptyList(),
        forwarded: Boolean = false,
        isRich: Boolean = false,
    ): String {
        // The list wins over the single argument: attachments=[a,b] with attachment=c gives [a,b],
        // and c is dropped.
        val allAttachments = if (attachments.isNotEmpty()) attachments else listOfNotNull(attachment)
        val hasAttachment = allAttachments.isNotEmpty()
        val hasTtl = ttl != EphemeralTtl.OFF
        // Only these six conditions select the JSON form; forwarded and isRich are written only
        // when one of them also holds.
        if (msgId == null && !hasTtl && !hasAttachment && !burnOnRead && replyTo == null && senderUserId == null) return text
        // Text beginning with "__call:" is tagged as a call event; all other text is tagged
        // "message".
        val type = if (text.startsWith("__call:")) "call_event" else "message"
        return JSONObject().apply {
            put("__text", text)
            if (msgId != null) put("msg_id", msgId)
            if (senderUserId != null) put("__sender", senderUserId)
            put("type", type)
            if (hasTtl) put("__ttl", ttl.ms)
            if (forwarded) put("__forwarded", true)
            if (isRich) put("__rich", true)
            // With one attachment, burnOnRead goes inside the attachment object; with several, it
            // goes at the top level next to the array.
            if (allAttachments.size == 1) {
                put("attachment", buildAttachmentJson(allAttachments[0]).also { if (burnOnRead) it.put("burnOnRead", true) })
            } else if (allAttachments.size > 1) {
                val arr = org.json.JSONArray()
                allAttachments.forEach { arr.put(buildAttachmentJson(it)) }
                put("attachments", arr)
                if (burnOnRead) put("burnOnRead", true)
            }
            // Optional reply fields are left out when null, and isRich is written only when true.
            if (replyTo != null) put("replyTo", JSONObject().apply {
                put("id", replyTo.id); put("text", replyTo.text); put("from", replyTo.from)
                replyTo.fromNickname?.let { put("fromNickname", it) }
                replyTo.attachmentType?.let { put("attachmentType", it) }
                replyTo.voiceDuration?.let { put("voiceDuration", it) }
                if (replyTo.isRich) put("isRich", true)
            })
        }.toString()
    }

    /**
     * Control payloads carry only a type, the target message id and empty text.
     */
    private fun buildControlPayload(type: String, targetMsgId: String): String =
        JSONObject().apply { put("type", type); put("msg_id", targetMsgId); put("__text", "") }.toString()

    /**
     * Every file-backed variant is read fully and inlined while the JSON is built; Geo carries
     * coordinates only and reads no file.
     */
    private fun buildAttachmentJson(attachment: Attachment): JSONObject = JSONObject().apply {
        when (attachment) {
            is Attachment.Image -> {
                put("type", "image"); put("url", fileToDataUri(attachment.dataUri, attachment.mime))
                put("name", attachment.name); put("mime", attachment.mime)
            }
            is Attachment.Document -> {
                put("type", "document"); put("url", fileToDataUri(attachment.dataUri, attachment.mime))
                put("name", attachment.name); put("size", attachment.size); put("mime", attachment.mime)
            }
            is Attachment.Voice -> {
                put("type", "voice"); put("url", fileToDataUri(attachment.dataUri, attachment.mime))
                put("duration", attachment.duration); put("mime", attachment.mime)
                // Leaves out the waveform when it is null or empty.
                attachment.waveform?.takeIf { it.isNotEmpty() }?.let { put("waveform", org.json.JSONArray(it)) }
            }
            is Attachment.Geo -> {
                put("type", "geo"); put("lat", attachment.lat); put("lng", attachment.lng)
            }
        }
    }

    private fun fileToDataUri(localUri: String, mime: String): String {
        // Strip any query string
        val uriStr = localUri.substringBefore("?")
        val stream = if (uriStr.startsWith("content://"))
            appContext.contentResolver.openInputStream(Uri.parse(uriStr))
        else
            java.io.FileInputStream(Uri.parse(uriStr).path ?: uriStr)
        // A null stream from the resolver raises IllegalStateException with the original URI;
        // FileInputStream throws its own exception for a missing file.
        val bytes = stream?.use { it.readBytes() } ?: error("Cannot open file: $localUri")
        // NO_WRAP keeps the base64 on one line, giving for example "data:image/png;base64,<base64
        // bytes>".
        return "data:$mime;base64,${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
    }

    // ── TTL + attachment wrapper ──────────────────────────────────────────────

    private fun parseTtlWrapper(plaintext: String): ParsedPayload {
        return try {
            val json = JSONObject(plaintext)
            if (json.has("__text")) {
                val text     = json.getString("__text")
                val ttlMs    = json.optLong("__ttl", 0L)
                val msgId    = json.optString("msg_id").ifEmpty { null }
                val type     = json.optString("type").ifEmpty { "message" }

                val attJson = json.optJSONObject("attachment")
                val attachmentsJson = json.optJSONArray("attachments")

                val parsedAttachments = mutableListOf<Attachment>()

                if (attachmentsJson != null) {
                    for (i in 0 until attachmentsJson.length()) {
                        parseAttachment(attachmentsJson.getJSONObject(i))?.let { parsedAttachments.add(it) }
                    }
                } else if (attJson != null) {
                    parseAttachment(attJson)?.let { parsedAttachments.add(it) }
                }

                val burnOnRead = attJson?.optBoolean("burnOnRead", false) ?: json.optBoolean("burnOnRead", false)

                // First attachment, for single-attachment consumers
                val attachment = parsedAttachments.firstOrNull()

                // Optional sender user id
                val senderUserId = json.optString("__sender").ifEmpty { null }

                // Reply metadata, if this message answers another one
                val replyTo = json.optJSONObject("replyTo")?.let { r ->
                    ReplyTo(
                        id = r.getString("id"),
                        text = r.optString("text", ""),
                        from = r.getString("from"),
                        fromNickname = r.optString("fromNickname").ifEmpty { null },
                        attachmentType = r.optString("attachmentType").ifEmpty { null },
                        voiceDuration = if (r.has("voiceDuration")) r.getInt("voiceDuration") else null,
                        isRich = r.optBoolean("isRich", false),
                    )
                }

                // Forwarded marker
                val isForwarded = json.optBoolean("__forwarded", false)
                // Rich-text (formatted) marker
                val isRich = json.optBoolean("__rich", false)

                val ttl = EphemeralTtl.fromMs(ttlMs)

                ParsedPayload(text, ttl, burnOnRead, attachment, parsedAttachments, replyTo, msgId, type, senderUserId, isForwarded, isRich)
            } else {
                ParsedPayload(plaintext, EphemeralTtl.OFF)
            }
        } catch (_: Exception) {
            ParsedPayload(plaintext, EphemeralTtl.OFF)
        }
    }

    private fun parseAttachment(json: JSONObject): Attachment? {
        return try {
            when (json.optString("type")) {
                "image" -> {
                    val dataUri = json.getString("url")
                    val filename = json.optString("name", "image.jpg")
                    val localUri = saveDataUriToFile(dataUri, filename)
                    Attachment.Image(
                        mime = json.optString("mime", "image/jpeg"),
                        name = filename,
                        dataUri = localUri
                    )
                }
                "voice" -> {
                    val dataUri = json.getString("url")
                    val filename = "voice_${System.currentTimeMillis()}.ogg"
                    val localUri = saveDataUriToFile(dataUri, filename)
                    val waveform = json.optJSONArray("waveform")?.let { arr ->
                        MutableList(arr.length()) { i -> arr.getDouble(i).toFloat() }
                    }
                    Attachment.Voice(
                        mime = json.optString("mime", "audio/ogg"),
                        duration = json.optInt("duration", 0),
                        dataUri = localUri,
                        waveform = waveform
                    )
                }
                "document" -> {
                    val dataUri = json.getString("url")
                    val filename = json.optString("name", "document")
                    val localUri = saveDataUriToFile(dataUri, filename)
                    Attachment.Document(
                        mime = json.optString("mime", "application/octet-stream"),
                        name = filename,
                        size = json.optLong("size", 0),
                        dataUri = localUri
                    )
                }
                "geo" -> Attachment.Geo(
                    lat = json.getDouble("lat"),
                    lng = json.getDouble("lng")
                )
                else -> null
            }
        } catch (e: Exception) {
            android.util.Log.w("MsgPipeline", "Failed to parse attachment: ${e.message}")
            null
        }
    }

    /**
     * Save a base64 data-URI to a local file, return the file URI string.
     * Data format: data:mime;base64,BASE64DATA
     */
    private fun saveDataUriToFile(dataUri: String, filename: String): String {
        val base64Part = dataUri.substringAfter("base64,", "")
        if (base64Part.isEmpty()) return dataUri // not a data-URI, return as-is
        val bytes = Base64.decode(base64Part, Base64.NO_WRAP)
        val dir = File(appContext.filesDir, "attachments")
        dir.mkdirs()
        val file = File(dir, "${System.currentTimeMillis()}_${File(filename).name}")
        if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            throw IllegalArgumentException("Attachment path outside attachments directory")
        }
        file.writeBytes(bytes)
        return file.toURI().toString()
    }

    // ── Call text helpers ─────────────────────────────────────────────────────

    /** Flip call direction: outgoing ↔ incoming, missed ↔ outgoing */
    private fun flipCallDirection(text: String): String {
        return when {
            !text.startsWith("__call:") -> text
            text.startsWith("__call:outgoing:") || text.startsWith("__call:outgoing_video:") ->
                text.replaceFirst("__call:outgoing", "__call:incoming")
            text == "__call:outgoing" || text == "__call:outgoing_video" -> text.replaceFirst("__call:outgoing", "__call:missed")
            text.startsWith("__call:incoming:") || text.startsWith("__call:incoming_video:") ->
                text.replaceFirst("__call:incoming", "__call:outgoing")
            text == "__call:missed" || text == "__call:missed_video" -> text.replaceFirst("__call:missed", "__call:outgoing")
            else -> text
        }
    }

    /** Parse call text for action-card rendering (legacy format support) */
    private fun parseLegacyCallTextForAction(text: String): ParsedCallText? {
        if (!text.startsWith("__call:")) return null
        val parts = text.removePrefix("__call:").split(":")
        // A video call's direction carries "_video"; the Calls tab tells video from the text.
        val type = parts.getOrNull(0)?.removeSuffix("_video") ?: return null
        val min = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val sec = parts.getOrNull(2)?.toIntOrNull() ?: 0
        val total = min * 60 + sec

        return when {
            type == "missed" -> ParsedCallText("call", "missed", "incoming", 0)
            type == "outgoing" && parts.size < 3 -> ParsedCallText("call", "cancelled", "outgoing", 0)
            type == "outgoing" -> ParsedCallText("call", "answered", "outgoing", total)
            type == "incoming" -> ParsedCallText("call", "answered", "incoming", total)
            else -> null
        }
    }

    // ── Encrypted Call Signals ────────────────────────────────────────────────

    /**
     * Handle incoming encrypted call-signaling envelope.
     * Decrypt via signal first, then dispatch to CallManager.
     */
    suspend fun handleEncryptedCallSignal(event: WsEvent.CallSignal) {
        try {
            val shaped = Base64.decode(event.payload, Base64.NO_WRAP)
            val payload = PhantomCore.unshapeIncoming(shaped) ?: return
            PhantomCore.secureWipe(shaped)

            val json = String(payload, Charsets.UTF_8)
            PhantomCore.secureWipe(payload)

            val envelope = JSONObject(json)
            val encrypted = EncryptedPayload(
                type = envelope.getInt("type"),
                body = envelope.getString("body")
            )

            // Decrypt within per-address mutex
            val plaintext = mutexFor(event.from).withLock {
                signalManager.decrypt(event.from, encrypted)
            }
            val inner = JSONObject(plaintext)

            val innerType = inner.getString("type")
            val data = inner.optString("data", "")
            val isVideo = inner.optBoolean("isVideo", false)

            if (BuildConfig.DEBUG) {
                android.util.Log.d("MsgPipeline", "[CALL-E2E] Received $innerType from=${event.from.take(8)}")
            }

            when (innerType) {
                "call_offer" -> callManager.handleCallOffer(WsEvent.CallOffer(event.from, data, isVideo))
                "call_answer" -> callManager.handleCallAnswer(WsEvent.CallAnswer(event.from, data))
                "call_ice" -> callManager.handleCallIce(WsEvent.CallIce(event.from, data))
                "call_hangup" -> callManager.handleCallHangup(WsEvent.CallHangup(event.from))
                "call_camera" -> callManager.handleCallCamera(WsEvent.CallCamera(event.from, data == "1"))
            }
        } catch (e: Exception) {
            // Storage-recovery errors are re-raised to the caller
            if (isStorageRecoveryDeferred(e)) throw e
            android.util.Log.e("MsgPipeline", "[CALL-E2E] Failed to decrypt call signal: ${e.message}")
            if (isCriticalCryptoError(e)) {
                PhantomCore.emergencyDecommission(appContext)
            }
        }
    }

    /** True for MAC / authentication-tag failures during decryption */
    private fun isCriticalCryptoError(e: Exception): Boolean {
        val message = e.message?.lowercase(Locale.ROOT) ?: ""
        return message.contains("bad mac") ||
            message.contains("mac mismatch") ||
            message.contains("message authentication") ||
            message.contains("tag mismatch") ||
            message.contains("aead") ||
            e is AEADBadTagException
    }

    /*
     * Takes encrypted blobs pulled from relay inbox queues and feeds them into the incoming message
     * handlers as if they were websocket events, picking the one-to-one or group path by which inbox
     * queue the blob came from. handleRelayedBlob finds the queue's owner, then decryptAndStore1to1 or
     * decryptAndStoreGroup wraps the bytes as Base64 in a WsEvent and hands it to receiveMessage or
     * receiveGroupMessage. Debug-only helpers inject a deliberately broken message and log the shared
     * state.
     */

    private suspend fun ChatRepository.messageExists(id: String): Boolean {
        // Any lookup exception counts as absent, so a failed read and a missing message look the
        // same to the caller.
        return try { getMessageById(id) != null } catch (_: Exception) { false }
    }

    private suspend fun groupMessageExists(id: String, groupId: String): Boolean {
        return try { groupRepository.getGroupMessageById(id) != null } catch (_: Exception) { false }
    }

    fun testPoisonMessage() {
        // Returns at once in release builds, so nothing is ever injected there.
        if (!BuildConfig.DEBUG) return
        Log.w(TAG, "[POISON-TEST] Injecting corrupted message to test Protocol 3...")
        val corruptPayload = org.evvato.sync.data.model.EncryptedPayload(
            type = 1,
            body = android.util.Base64.encodeToString(
                "CORRUPTED_CIPHERTEXT_FOR_PROTOCOL3_TEST".toByteArray(),
                android.util.Base64.NO_WRAP
            )
        )
        // The payload is wrapped twice, first as a type/body JSON object and then as Base64 of
        // that JSON, to form the websocket payload string.
        val json = org.json.JSONObject().apply {
            put("type", corruptPayload.type)
            put("body", corruptPayload.body)
        }.toString()
        val encoded = android.util.Base64.encodeToString(
            json.toByteArray(), android.util.Base64.NO_WRAP
        )
        val fakeEvent = WsEvent.IncomingMessage(
            id = 999999L,
            from = "test-poison-sender",
            payload = encoded,
            timestamp = java.time.Instant.now().toString()
        )
        // Launched on GlobalScope, so the call returns at once and the fake receive is not tied to
        // any lifecycle or cancelled with a screen.
        GlobalScope.launch { receiveMessage(fakeEvent) }
    }

    fun testDumpState() {
        if (!BuildConfig.DEBUG) return
        Log.d(TAG, "[STATE] pendingSent=${pendingSent.size}, isDecoy=$isDecoySession, wsConnected=${wsManager.connected.value}")
    }

    suspend fun handleRelayedBlob(queueId: String, blob: ByteArray): Boolean {
        // Without a stored user id no routing is attempted and the blob is reported as not
        // handled.
        val userId = settingsRepository.userId.first() ?: return false

        // The inbox queue belongs either to a contact or to one of our group memberships.
        val contact = contactRepository.getByMyInboxQueueId(queueId)
        // A contact match wins, so the group lookup only runs when no contact owns this queue.
        if (contact != null) {
            return decryptAndStore1to1(
                senderUserId = contact.userId,
                blob = blob
            )
        }

        val groupMember = groupMemberDao.findByMyInboxQueueId(userId, queueId)
        if (groupMember != null) {
            val payload = android.util.Base64.encodeToString(blob, android.util.Base64.NO_WRAP)
            return decryptAndStoreGroup(
                groupId = groupMember.groupId,
                payloadBase64 = payload,
                serverSeq = -System.currentTimeMillis(),
                timestampIso = java.time.Instant.now().toString()
            )
        }

        if (BuildConfig.DEBUG) {
            // Only the first 8 characters of the queue id are logged.
            Log.w(TAG, "[RELAY] orphan queueId ${queueId.take(8)} — leaving on relay for TTL cleanup")
        }
        return false
    }

    private suspend fun decryptAndStore1to1(senderUserId: String, blob: ByteArray): Boolean {
        return try {
            val base64 = android.util.Base64.encodeToString(blob, android.util.Base64.NO_WRAP)

            val event = WsEvent.IncomingMessage(
                id = -System.currentTimeMillis(),
                from = senderUserId,
                payload = base64,
                timestamp = java.time.Instant.now().toString()
            )
            receiveMessage(event)
            // True means receiveMessage returned without throwing; any exception becomes false.
            true
        } catch (t: Exception) {
            if (BuildConfig.DEBUG) Log.w(TAG, "[RELAY] decryptAndStore1to1 failed: ${t.message}")
            false
        }
    }

    private suspend fun decryptAndStoreGroup(
        groupId: String,
        payloadBase64: String,
        serverSeq: Long,
        timestampIso: String
    ): Boolean {
        return try {
            // The relay path knows only the group from the queue, so the sender fields are left
            // blank here.
            val event = WsEvent.GroupMessage(
                id = serverSeq,
                groupId = groupId,
                from = "",
                fromNickname = "",
                payload = payloadBase64,
                timestamp = timestampIso
            )
            receiveGroupMessage(event)
            true
        } catch (t: Exception) {
            if (BuildConfig.DEBUG) Log.w(TAG, "[RELAY] decryptAndStoreGroup failed: ${t.message}")
            false
        }
    }

    data class NotificationEvent(val senderId: String, val isGroup: Boolean, val isDeadDrop: Boolean = false)

    /*
     * Holds the value types a message pipeline works with: call details read from a call message's
     * text, a message payload whose optional fields all have defaults, and the server's
     * acknowledgement of a sent message.
     */

    // Call details parsed out of a call message's text.
    private data class ParsedCallText(
        val actionType: String,
        val status: String,
        val direction: String,
        val durationSec: Int
    )


    /**
     * Only text and ttl are required, so a payload built from just those two is a plain "message"
     * with no attachments, reply, id or sender, and is not forwarded, rich or burned on read.
     */
    private data class ParsedPayload(
        val text: String,
        val ttl: EphemeralTtl,
        val burnOnRead: Boolean = false,
        val attachment: Attachment? = null,
        val attachments: List<Attachment> = emptyList(),
        val replyTo: ReplyTo? = null,
        val msgId: String? = null,
        val type: String = "message",
        val senderUserId: String? = null,
        val isForwarded: Boolean = false,
        val isRich: Boolean = false
    )

    // Server acknowledgement of a sent message.
    internal data class SentAck(
        val serverMessageId: Long,
        val timestamp: String
    )

}
