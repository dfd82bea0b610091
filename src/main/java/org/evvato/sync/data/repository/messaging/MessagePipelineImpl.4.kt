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
package org.evvato.sync.data.repository.messaging

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.local.dao.GroupMessageDao
import org.evvato.sync.data.local.dao.MessageDao
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.OutboxRepository
import org.evvato.sync.network.api.MessageAck
import org.evvato.sync.network.api.MessageTargetType
import org.evvato.sync.network.api.SendMessageRequest
import org.evvato.sync.network.http.HttpMessenger
import org.evvato.sync.network.ws.WsManager

// This file shows part of the MessagePipelineImpl class: the manual retry of a failed
// message and the two private helpers that wait for a send acknowledgement over the
// socket or send over HTTP. The rest of the class is declared in other parts.
//
// Members used here, declared in other parts:
//   suspend fun sendMessage(msg: Message, contactId: String): Result<Unit>
//   suspend fun sendGroupMessage(msg: GroupMessage): Result<Unit>
//   class SentAck
@Singleton
class MessagePipelineImpl @Inject constructor(
    private val wsManager: WsManager,
    private val httpMessenger: HttpMessenger,
    private val chatRepository: ChatRepository,
    private val groupRepository: GroupRepository,
    private val outboxRepository: OutboxRepository,
    private val messageDao: MessageDao,
    private val groupMessageDao: GroupMessageDao,
) {
    /** Per-msgId deferred awaiting the send ACK. */
    private val pendingSent = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.CompletableDeferred<SentAck>>()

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
            else chatRepository.updateStatus(messageId, "SENDING")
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

    // ════════════════════════════════════════════════════════════════════
    // Config
    // ════════════════════════════════════════════════════════════════════

    companion object {
        private const val TAG = "MsgPipeline"

        /** How long to wait for the send ACK. */
        private const val ACK_TIMEOUT_MS = 30_000L  // 30 seconds
    }

}
