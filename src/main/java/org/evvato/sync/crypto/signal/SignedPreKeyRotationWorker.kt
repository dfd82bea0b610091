/*
 * Runs as a background job that asks the key generator for a new signed pre-key and, if one is
 * produced, sends its public key, signature and id to the server. A failure while generating or
 * uploading returns retry, while having nothing to rotate returns success so no upload is
 * attempted.
 */
package org.evvato.sync.crypto.signal

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.RotateSignedPreKeyRequest

@HiltWorker
class SignedPreKeyRotationWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val keyGenerator: KeyGenerator,
    private val api: SyncApi,
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "SPKRotation"
        const val WORK_NAME = "signed_pre_key_rotation"
    }

    override suspend fun doWork(): Result {
        // Local key generation
        val keys = try {
            keyGenerator.rotateSignedPreKeyIfNeeded()
        } catch (e: Exception) {
            Log.w(TAG, "Key generation failed: ${e.message}")
            return Result.retry()
        }

        // A null result means no rotation is due, so there is nothing to upload and the work ends
        // successfully.
        if (keys == null) {
            Log.d(TAG, "Rotation not needed yet")
            return Result.success()
        }

        // Upload to server
        return try {
            api.rotateSignedPreKey(
                RotateSignedPreKeyRequest(
                    signedPreKey = keys.signedPreKey,
                    signedPreKeySignature = keys.signedPreKeySignature,
                    signedPreKeyId = keys.signedPreKeyId,
                )
            )
            Log.d(TAG, "Signed pre-key rotated and uploaded: id=${keys.signedPreKeyId}")
            Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "Server upload failed: ${e.message}")
            // A retry runs doWork again from the top, so the rotation check repeats before any new
            // upload.
            Result.retry()
        }
    }
}
