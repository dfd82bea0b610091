/*
 * Turns a group message into an encrypted, padded, Base64 payload and pushes it to a drop box.
 * Building, encryption, padding and encoding all run while holding the group's Mutex, and only the
 * finished string leaves the locked block. The network push happens after the lock is released.
 * Failures come back as a Result, except storage-recovery-deferred errors, which are rethrown.
 */
package org.evvato.sync.data.repository.messaging

import android.content.Context
import android.util.Base64
import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import org.evvato.sync.BuildConfig
import org.evvato.sync.crypto.group.GroupCryptoManager
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.api.DropApi
import org.evvato.sync.network.api.PushDropRequest

@Singleton
class MessagePipelineImpl @Inject constructor(
    private val appContext: Context,
    private val groupCryptoManager: GroupCryptoManager,
    private val dropApi: DropApi,
    private val settingsRepository: SettingsRepository
) {

    companion object {
        private const val TAG = "MsgPipeline"
    }

    // Resolves the sender, builds and encrypts the plaintext under the group's lock,
    // pads and encodes the ciphertext, then pushes it to the drop box.
    private suspend fun sendDeadDropMessage(msg: GroupMessage, boxId: String): Result<Unit> {
        return try {
            // A null user id is sent as an empty sender id instead of failing the send.
            val senderId = settingsRepository.getUserId().first() ?: ""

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
                    isForwarded = msg.isForwarded,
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

}
