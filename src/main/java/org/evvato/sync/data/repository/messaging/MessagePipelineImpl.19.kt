/*
 * Recovers outgoing messages that failed to send and routes incoming HTTP messages into the same
 * receive path as socket events. retrySendFailed first marks direct and group messages still
 * SENDING past a 30-second cutoff as FAILED, then resends each failed message one at a time with a
 * pause between them. Attempts are counted per message id in one in-memory map shared by both
 * loops. handleIncomingHttpMessage and processPendingMessage each build a WsEvent.IncomingMessage
 * and pass it to receiveMessage.
 */
package org.evvato.sync.data.repository.messaging

import android.util.Log
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.network.api.IncomingMessageDto
import org.evvato.sync.network.ws.WsEvent

@Singleton
class MessagePipelineImpl @Inject constructor(
    private val chatRepository: ChatRepository,
    private val groupRepository: GroupRepository,
) {

    companion object {
        private const val TAG = "MsgPipeline"
    }
    /**
     * Attempt counts keyed by message id and shared by direct and group retries. A success removes
     * its entry, but an entry that reaches the cap stays, so that id keeps being skipped while
     * this instance lives.
     */
    private val retryAttempts = ConcurrentHashMap<String, Int>()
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
                chatRepository.updateStatus(msg.id, "SENDING")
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
}
