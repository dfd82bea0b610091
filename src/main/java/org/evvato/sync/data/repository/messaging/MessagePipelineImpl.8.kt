/*
 * Sends a group-wide delete control for one message. The control payload is encrypted for the
 * group through GroupCryptoManager, shaped by PhantomCore, Base64-encoded and sent over the
 * WebSocket as a group_msg. Work for the same group id is serialized by a mutex obtained per
 * group, while the send itself runs outside it. Failures come back as Result.failure, except
 * deferred storage recovery errors, which are rethrown to the caller.
 */
package org.evvato.sync.data.repository.messaging

import android.content.Context
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets
import kotlinx.coroutines.sync.withLock
import org.evvato.sync.BuildConfig
import org.evvato.sync.crypto.group.GroupCryptoManager
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.ws.WsManager

@Singleton
class MessagePipelineImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val groupCryptoManager: GroupCryptoManager,
    private val wsManager: WsManager,
) {

    companion object {
        private const val TAG = "MsgPipeline"
    }

    /** Sends a group-wide DELETE control to ALL group members. */
    suspend fun sendGroupControlDelete(
        targetMsgId: String,
        groupId: String,
    ): Result<Unit> {
        if (BuildConfig.DEBUG) Log.d(TAG, "[CTRL] group_control_delete group=$groupId, target=$targetMsgId")

        return try {
            val mutex = mutexFor(groupId)
            // The lock covers encryption and shaping only; the socket send happens after release.
            val paddedBase64 = mutex.withLock {
                val payloadJson = buildControlPayload("control_delete", targetMsgId)
                val payloadBytes = payloadJson.toByteArray(Charsets.UTF_8)
                // The UTF-8 byte copy of the plaintext is wiped in finally, so it is cleared even
                // when encrypt throws.
                val sealed = try {
                    groupCryptoManager.encrypt(groupId, payloadJson)
                } finally {
                    PhantomCore.secureWipe(payloadBytes)
                }

                val sealedBytes = sealed.toByteArray(Charsets.UTF_8)
                val finalPayload = PhantomCore.shapeOutgoing(sealedBytes)
                PhantomCore.secureWipe(sealedBytes)
                if (finalPayload == null) {
                    // This return leaves sendGroupControlDelete itself, not only the lambda, and
                    // withLock still releases the mutex on the way out.
                    return Result.failure(IllegalStateException("shapeOutgoing returned null"))
                }

                val b64 = Base64.encodeToString(
                    finalPayload,
                    Base64.NO_WRAP,
                )
                PhantomCore.secureWipe(finalPayload)
                b64
            }
            // Running the send after the lock is released means a slow socket does not block other
            // encryptions for the same group.
            wsManager.send("group_msg", mapOf(
                "group_id" to groupId,
                "payload" to paddedBase64,
            ))
            Result.success(Unit)
        } catch (e: Exception) {
            // Never wipe on transient recovery issues.
            if (e.isStorageRecoveryDeferred()) throw e

            // Only exceptions that are not deferred recovery reach this point, and for critical
            // crypto errors the caller still gets Result.failure after decommissioning.
            if (isCriticalCryptoError(e)) PhantomCore.emergencyDecommission(appContext)
            Result.failure(e)
        }
    }
}
