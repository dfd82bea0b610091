/*
 * Encrypts a one-to-one chat message for one contact, wraps and pads the result, and delivers it
 * over HTTP or through an event send that waits for an acknowledgement, depending on the current
 * transport policy. Before any delivery attempt, the payload is written to the outbox so a
 * WorkManager job can retry it later, and the row is deleted once delivery succeeds. Session setup
 * and encryption run under the mutex returned by mutexFor for that contact. Identity changes,
 * deferred storage recovery and critical crypto errors each take their own exit from the send.
 */
package org.evvato.sync.data.repository.messaging

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.withLock
import org.evvato.sync.BuildConfig
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.crypto.signal.SignalManager
import org.evvato.sync.data.local.entity.OutboxEntity
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.OutboxRepository
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.api.MessageTargetType
import org.evvato.sync.network.http.MessagingTransport
import org.evvato.sync.network.http.MessagingTransportPolicy
import org.whispersystems.libsignal.UntrustedIdentityException

/**
 * Hilt keeps one instance of this class, so every caller shares the same pipeline object.
 */
@Singleton
class MessagePipelineImpl @Inject constructor(
    private val signalManager: SignalManager,
    private val chatRepository: ChatRepository,
    private val outboxRepository: OutboxRepository,
    private val contactRepository: ContactRepository,
    private val transportPolicy: MessagingTransportPolicy,
    @ApplicationContext private val appContext: Context
) {

    companion object {
        private const val TAG = "MsgPipeline"
    }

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
                    clientMsgId = msg.id,
                    attachments = msg.attachments,
                    isForwarded = msg.isForwarded,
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
                        chatRepository.updateStatus(msg.id, "FAILED")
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
                    payload = payload,
                    clientMsgId = msg.id,
                    envelopeType = "PENDING_DIRECT",
                    retryCount = 0,
                    createdAt = System.currentTimeMillis(),
                    lastAttemptAt = System.currentTimeMillis(),
                    contactInboxQueueId = chatContact?.peerInboxQueueId
                )
            )

            // The transport is read once per send, so a policy change takes effect only on the
            // next message.
            val result = if (transportPolicy.transport.value == MessagingTransport.HTTP) {
                sendOverHttp(
                    to = contactId,
                    payload = payload,
                    clientMsgId = msg.id,
                    targetType = MessageTargetType.CONTACT,
                    onSuccess = { chatRepository.updateStatus(msg.id, "SENT") }
                )
            } else {
                val data = mapOf("to" to contactId, "payload" to payload, "client_msg_id" to msg.id)
                awaitSendAck(
                    msgId = msg.id, eventName = "message", data = data,
                    onSuccess = { chatRepository.updateStatus(msg.id, "SENT") }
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
                chatRepository.updateStatus(msg.id, "FAILED")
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
            chatRepository.updateStatus(msg.id, "FAILED")
            Result.failure(e)
        }
    }
}
