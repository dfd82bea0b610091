/*
 * Sends a contact a control_delete payload naming a target message ID, as an encrypted, shaped and
 * base64-encoded websocket message. Session setup, Signal encryption and shaping run inside a
 * per-contact lock, and the websocket send happens after the lock is released. Most failures come
 * back as a failed Result. An untrusted identity first resets the session, and storage-recovery
 * errors are rethrown.
 */
package org.evvato.sync.data.repository.messaging

import android.content.Context
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.evvato.sync.BuildConfig
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.crypto.signal.SignalManager
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.ws.WsManager
import org.whispersystems.libsignal.UntrustedIdentityException

@Singleton
class MessagePipelineImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val signalManager: SignalManager,
    private val wsManager: WsManager
    ) {

    companion object {
        private const val TAG = "MsgPipeline"
    }
    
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
                val shaped = try {
                    signalManager.encrypt(contactId, payload)
                } finally {
                    PhantomCore.secureWipe(payloadBytes)
                }
                val wire = JSONObject().apply {
                    put("type", shaped.type)
                    put("body", shaped.body)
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
            wsManager.send("message", mapOf("to" to contactId, "payload" to encoded))
            Result.success(Unit)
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

}
