/*
 * Sends an encrypted group key to one member and runs the background work for expired-message
 * cleanup and incoming messages. sendGroupKeyToMember rejects compromised contacts, then, under a
 * per-member mutex, calls ensureSession, encrypts the payload, wraps the result's type and body in
 * JSON, shapes and Base64-encodes it, and wipes the byte arrays along the way. The socket send
 * happens only after the lock is released. startReceiving launches two coroutines in the caller's
 * scope: a cleanup loop and a collector that passes socket messages to processIncomingMessage.
 */
package org.evvato.sync.data.repository.messaging

import android.content.Context
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.evvato.sync.BuildConfig
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.crypto.signal.SignalManager
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.ws.WsEvent
import org.evvato.sync.network.ws.WsManager

@Singleton
class MessagePipelineImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val signalManager: SignalManager,
    private val wsManager: WsManager,
    private val chatRepository: ChatRepository,
    private val contactRepository: ContactRepository,
    private val groupRepository: GroupRepository,
) {

    companion object {
        private const val TAG = "MsgPipeline"

        // Interval between expired-message cleanup runs.
        private const val CLEANUP_INTERVAL_MS = 30_000L
    }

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
            wsManager.send("message", mapOf(
                "to" to memberId,
                "payload" to base64Payload,
            ))
            Result.success(Unit)
        } catch (e: Exception) {
            // This exception is rethrown to the caller instead of being turned into a Result. It
            // is checked before the crypto check, so it never triggers decommissioning.
            if (isStorageRecoveryDeferred(e))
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
            // Events are handled one after another. A slow message delays the next one, and events
            // that are not messages are skipped.
            wsManager.events.collect { event ->
                if (event is WsEvent.IncomingMessage) {
                    try {
                        processIncomingMessage(event.from, event.payload, event.timestamp)
                    } catch (e: org.evvato.sync.crypto.signal.SignalMalformedException) {
                        Log.w(TAG, "Malformed Signal message from ${contactLabel(event.from)}")
                    } catch (e: org.evvato.sync.crypto.signal.SignalRateLimitException) {
                        Log.w(TAG, "Rate limited receiving from ${contactLabel(event.from)}")
                    } catch (e: org.evvato.sync.crypto.signal.SignalSessionException) {
                        Log.e(TAG, "Signal session error from ${contactLabel(event.from)}")
                    } catch (e: Exception) {
                        Log.e(TAG, "Message processing failed from ${contactLabel(event.from)}", e)
                    }
                }
            }
        }
    }
}
