/*
 * Sends one group message. Dead Drop groups are handed to a separate path. All other groups have
 * their message built, encrypted with the group key, shaped and Base64-encoded under a per-group
 * lock. The result is written to the outbox before any network attempt. The active transport from
 * the policy then picks an HTTP send or a socket send that waits for an ack. A failed direct send
 * keeps the outbox row, schedules an OutboxWorker and still reports success, so from then on the
 * outbox owns delivery.
 */
package org.evvato.sync.data.repository.messaging

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.withLock
import org.evvato.sync.BuildConfig
import org.evvato.sync.crypto.group.GroupCryptoManager
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.data.local.entity.OutboxEntity
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.OutboxRepository
import org.evvato.sync.data.repository.OutboxWorker
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.api.MessageTargetType
import org.evvato.sync.network.http.MessagingTransport
import org.evvato.sync.network.http.MessagingTransportPolicy

/**
 * Hilt provides one instance per application component, so every send shares the same transport
 * policy, outbox, group crypto manager and group repository.
 */
@Singleton
class MessagePipelineImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    // All outgoing/incoming transport selection lives in [MessagingTransportPolicy]; the
    // pipeline only asks "which transport is active right now" per send.
    private val transportPolicy: MessagingTransportPolicy,
    private val outboxRepository: OutboxRepository,
    private val groupCryptoManager: GroupCryptoManager,
    private val groupRepository: GroupRepository,
) {

    companion object {
        private const val TAG = "MsgPipeline"
    }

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
                    clientMsgId = msg.id,
                    attachments = msg.attachments,
                    isForwarded = msg.isForwarded,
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
                    recipientHash = msg.groupId,
                    recipientHashMethod = "GROUP",
                    encryptedPayload = result,
                    clientMsgId = msg.id,
                    state = "PENDING_DIRECT",
                    directAttempts = 0,
                    nextAttemptAt = System.currentTimeMillis(),
                    insertedAt = System.currentTimeMillis(),
                    lastError = null
                )
            )

            // On failure the already-enqueued row is retained and a drain worker is kicked
            // so the send is retried with the same bytes. Only on success is the row
            // dropped from the outbox.
            val sendResult = if (transportPolicy.transport.value == MessagingTransport.HTTP) {
                // HTTP transport
                val targetType = MessageTargetType.GROUP
                this@MessagePipelineImpl.sendOverHttp(msg.groupId, result, msg.id, targetType) {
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

}
