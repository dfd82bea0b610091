/*
 * Sends a call signal to one contact, end-to-end encrypted, over the websocket. sendCallSignal
 * first refuses contacts marked compromised. Under the contact's mutex it then ensures a session,
 * builds a JSON signal, encrypts it with SignalManager, wraps the result in a type/body envelope,
 * passes that through PhantomCore.shapeOutgoing and Base64-encodes it. The websocket send happens
 * after the lock is released, and outcomes come back as a Result rather than thrown, except
 * deferred storage recovery. An untrusted identity deletes the session and tries to rebuild it
 * before failing.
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
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.ws.WsManager
import org.whispersystems.libsignal.UntrustedIdentityException

// The sendCallSignal function checks the contact, prepares and encrypts the signal
// under the per-contact lock, and sends it over the websocket, rebuilding the session
// when the identity is untrusted.
//
// Members used here but declared elsewhere in the class:
//   private fun mutexFor(addressId: String): Mutex
//   private suspend fun ensureSession(recipientId: String)
//   private fun isCriticalCryptoError(e: Exception): Boolean
@Singleton
class MessagePipelineImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val signalManager: SignalManager,
    private val wsManager: WsManager,
    private val contactRepository: ContactRepository,
) {

    companion object {
        private const val TAG = "MsgPipeline"
    }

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
}
