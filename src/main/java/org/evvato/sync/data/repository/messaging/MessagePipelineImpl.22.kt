/*
 * Takes encrypted blobs pulled from relay inbox queues and feeds them into the incoming message
 * handlers as if they were websocket events, picking the one-to-one or group path by which inbox
 * queue the blob came from. handleRelayedBlob finds the queue's owner, then decryptAndStore1to1 or
 * decryptAndStoreGroup wraps the bytes as Base64 in a WsEvent and hands it to receiveMessage or
 * receiveGroupMessage. Debug-only helpers inject a deliberately broken message and log the shared
 * state.
 */
package org.evvato.sync.data.repository.messaging

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.local.dao.GroupMemberDao
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.ws.WsEvent
import org.evvato.sync.network.ws.WsManager

/**
 * One shared instance, so pendingSent and isDecoySession are seen by every caller of the pipeline.
 */
@Singleton
class MessagePipelineImpl @Inject constructor(
    private val wsManager: WsManager,
    private val contactRepository: ContactRepository,
    private val groupRepository: GroupRepository,
    private val settingsRepository: SettingsRepository,
    private val groupMemberDao: GroupMemberDao
) {

    companion object {
        private const val TAG = "MsgPipeline"
    }

    /**
     * Volatile so a flag set on one thread is visible to coroutines on other threads without
     * locking.
     */
    @Volatile
    private var isDecoySession: Boolean = false

    /**
     * Concurrent map because entries can be added and read from different coroutines;
     * testDumpState reports only its size.
     */
    private val pendingSent = ConcurrentHashMap<String, CompletableDeferred<SentAck>>()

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
        val userId = settingsRepository.getUserId().first() ?: return false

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

    data class NotificationEvent(val senderId: String, val isGroup: Boolean)

}
