/*
 * Handles one incoming dead-drop message from base64 payload to stored group message, returning
 * true when it was stored or was already present and false when it is rejected or fails. The bytes
 * are unshaped, decrypted with the group key and parsed, then checked against stored messages, the
 * sender's own user id and an in-memory seen mark. The seen mark and the repository write work
 * together: a failed write clears the mark so a later poll can retry. Plaintext bytes are wiped on
 * every exit.
 */
package org.evvato.sync.data.repository.messaging

import android.content.Context
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import org.evvato.sync.crypto.group.GroupCryptoManager
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.data.model.DeadDropPseudonyms
import org.evvato.sync.data.model.EphemeralTtl
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.native_.PhantomCore

// This file shows part 6 of the MessagePipelineImpl class: the dead-drop receive path,
// which decrypts, parses and stores an incoming message and reports its outcome.
// Members used here but declared in other parts of the class:
//   private fun seenBefore(messageId: String): Boolean
//   private fun unmarkSeen(messageId: String): Boolean
//   private fun parseTtlWrapper(plaintext: String): ParsedPayload
//   private fun isCriticalCryptoError(e: Exception): Boolean
//   private suspend fun groupMessageExists(id: String, groupId: String): Boolean
//   class NotificationEvent
//   private class ParsedPayload
@Singleton
class MessagePipelineImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val groupCryptoManager: GroupCryptoManager,
    private val groupRepository: GroupRepository,
    private val settingsRepository: SettingsRepository
) {

    /**
     * TAG is shared by the log lines of this receive path.
     */
    private companion object {
        private const val TAG = "MsgPipeline"
    }

    /**
     * Receives a dead-drop event only after a message has been handed to the repository, so
     * duplicates and rejects raise no notification.
     */
    private val _notificationEvents = MutableSharedFlow<NotificationEvent>()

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
            val ownUserId = settingsRepository.getUserId().first() ?: ""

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
            if (groupMessageExists(msgId, groupId)) return false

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
                senderId = senderUserId,
                senderUsername = pseudonym,   // NEVER the real name
                content = parsed.text,
                createdAt = timestamp,
                attachment = parsed.attachment,
                extraAttachments = parsed.attachments,
                ephemeralTtl = ttlCap,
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
                _notificationEvents.tryEmit(NotificationEvent(groupId, isDeadDrop = true))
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
                _notificationEvents.tryEmit(NotificationEvent(groupId, isDeadDrop = true))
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
}
