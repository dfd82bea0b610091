/*
 * Creates Signal key material for this device, stores the private parts and returns Base64 public
 * parts for upload. The identity pair, registration id, current signed pre-key id, next pre-key id
 * and last rotation time live in authRepository, while serialized signed pre-keys and one-time
 * pre-keys go through signalDao. generateRegistrationKeys has to run first, because the other
 * generators rebuild the identity pair and read the counters it stores. Without a stored pair,
 * generateKeysFromExisting throws and rotateSignedPreKeyIfNeeded returns null. Each pre-key batch
 * starts at nextPreKeyId, so ids continue from where the last batch ended.
 */
package org.evvato.sync.crypto.signal

import android.util.Base64
import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.data.local.dao.SignalDao
import org.evvato.sync.data.local.entity.SignalPreKeyEntity
import org.evvato.sync.data.local.entity.SignalSignedPreKeyEntity
import org.evvato.sync.data.repository.AuthRepository
import org.whispersystems.libsignal.IdentityKeyPair
import org.whispersystems.libsignal.util.KeyHelper

/**
 * Scoped as a single instance, so all callers share the same repository and DAO handles and work
 * on the same counters.
 */
@Singleton
class KeyGenerator @Inject constructor(
    private val authRepository: AuthRepository,
    private val signalDao: SignalDao
) {
    companion object {
        private const val TAG = "KeyGenerator"
        /**
         * Size of the first batch and of every batch from generateKeysFromExisting; at
         * registration it yields ids 1 to 100.
         */
        private const val INITIAL_PRE_KEY_COUNT = 100
        /**
         * Batch size used only by generateReplenishPreKeys.
         */
        private const val REPLENISH_PRE_KEY_COUNT = 50
        /**
         * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
         */
        const val ROTATION_INTERVAL_MS = 7L * 24 * 60 * 60 * 1000 // 7 days
    }

    /**
     * Public half of a key bundle; every key field is Base64 without line breaks.
     */
    data class RegistrationKeys(
        val identityKey: String,
        val signedPreKey: String,
        val signedPreKeySignature: String,
        val signedPreKeyId: Int,
        val preKeys: List<PreKeyPublic>,
        val registrationId: Int
    )

    data class PreKeyPublic(
        val keyId: Int,
        val publicKey: String
    )

    data class RotatedSignedPreKey(
        val signedPreKey: String,
        val signedPreKeySignature: String,
        val signedPreKeyId: Int
    )

    /**
     * Generate all keys needed for device registration.
     * Stores private keys locally.
     * Returns public keys to upload to server.
     */
    suspend fun generateRegistrationKeys(): RegistrationKeys {
        // 1. Identity key pair
        val identityKeyPair = KeyHelper.generateIdentityKeyPair()
        /**
         * The whole pair, private part included, is stored so that later calls can rebuild it with
         * IdentityKeyPair(bytes).
         */
        authRepository.identityKeyPairBase64 =
            Base64.encodeToString(identityKeyPair.serialize(), Base64.NO_WRAP)

        // 2. Registration ID
        val registrationId = KeyHelper.generateRegistrationId(false)
        authRepository.registrationId = registrationId

        // 3. Signed pre-key
        val signedPreKeyId = 1
        val signedPreKey = KeyHelper.generateSignedPreKey(identityKeyPair, signedPreKeyId)
        signalDao.upsertSignedPreKey(
            SignalSignedPreKeyEntity(
                keyId = signedPreKeyId,
                keyData = signedPreKey.serialize()
            )
        )
        authRepository.signedPreKeyId = signedPreKeyId

        // 4. One-time pre-keys
        val preKeys = KeyHelper.generatePreKeys(1, INITIAL_PRE_KEY_COUNT)
        signalDao.upsertPreKeys(
            preKeys.map { SignalPreKeyEntity(keyId = it.id, keyData = it.serialize()) }
        )
        /**
         * Set to 101 so the next batch begins right after the last id issued here.
         */
        authRepository.nextPreKeyId = INITIAL_PRE_KEY_COUNT + 1

        Log.d(TAG, "Generated registration keys: ${preKeys.size} pre-keys, regId=$registrationId")

        /**
         * Only public keys and the signature leave this method; the private halves stay in the DAO
         * and the repository.
         */
        return RegistrationKeys(
            identityKey = identityKeyPair.publicKey.serialize().toBase64(),
            signedPreKey = signedPreKey.keyPair.publicKey.serialize().toBase64(),
            signedPreKeySignature = signedPreKey.signature.toBase64(),
            signedPreKeyId = signedPreKeyId,
            preKeys = preKeys.map { PreKeyPublic(it.id, it.keyPair.publicKey.serialize().toBase64()) },
            registrationId = registrationId
        )
    }

    /**
     * Generate new keys from the stored identity key pair.
     * Keeps the identity key pair, regenerates the signed pre-key and pre-keys.
     */
    suspend fun generateKeysFromExisting(): RegistrationKeys {
        val identityKeyPairBase64 = authRepository.identityKeyPairBase64
            ?: throw IllegalStateException("No existing identity key pair")
        // Reverses the encoding used at registration; the stored registrationId is reused
        // unchanged.
        val identityKeyPair = IdentityKeyPair(Base64.decode(identityKeyPairBase64, Base64.NO_WRAP))
        val registrationId = authRepository.registrationId

        // Rotate signed pre-key
        val newSignedPreKeyId = authRepository.signedPreKeyId + 1
        val signedPreKey = KeyHelper.generateSignedPreKey(identityKeyPair, newSignedPreKeyId)
        signalDao.upsertSignedPreKey(
            SignalSignedPreKeyEntity(
                keyId = newSignedPreKeyId,
                keyData = signedPreKey.serialize()
            )
        )
        authRepository.signedPreKeyId = newSignedPreKeyId

        // Generate fresh pre-keys starting from next ID
        val startId = authRepository.nextPreKeyId
        val preKeys = KeyHelper.generatePreKeys(startId, INITIAL_PRE_KEY_COUNT)
        signalDao.upsertPreKeys(
            preKeys.map { SignalPreKeyEntity(keyId = it.id, keyData = it.serialize()) }
        )
        authRepository.nextPreKeyId = startId + INITIAL_PRE_KEY_COUNT

        return RegistrationKeys(
            identityKey = identityKeyPair.publicKey.serialize().toBase64(),
            signedPreKey = signedPreKey.keyPair.publicKey.serialize().toBase64(),
            signedPreKeySignature = signedPreKey.signature.toBase64(),
            signedPreKeyId = newSignedPreKeyId,
            preKeys = preKeys.map { PreKeyPublic(it.id, it.keyPair.publicKey.serialize().toBase64()) },
            registrationId = registrationId
        )
    }

    /**
     * Check if signed pre-key rotation is needed (7+ days since last rotation).
     * Returns new signed pre-key if rotated, null otherwise.
     */
    suspend fun rotateSignedPreKeyIfNeeded(): RotatedSignedPreKey? {
        val lastRotation = authRepository.lastSignedPreKeyRotation
        val now = System.currentTimeMillis()

        // Returns early only when a positive timestamp exists and is less than 7 days old. For
        // example, 3 days ago returns null, while 0 rotates now. Neither generator above sets this
        // timestamp.
        if (lastRotation > 0 && now - lastRotation < ROTATION_INTERVAL_MS) {
            return null
        }

        // A missing identity pair also returns null, the same result as when no rotation is due.
        val identityKeyPairBase64 = authRepository.identityKeyPairBase64 ?: return null
        val identityKeyPair = IdentityKeyPair(Base64.decode(identityKeyPairBase64, Base64.NO_WRAP))

        val newId = authRepository.signedPreKeyId + 1
        val signedPreKey = KeyHelper.generateSignedPreKey(identityKeyPair, newId)

        // Store new key; the previous one is not deleted
        signalDao.upsertSignedPreKey(
            SignalSignedPreKeyEntity(
                keyId = newId,
                keyData = signedPreKey.serialize()
            )
        )
        authRepository.signedPreKeyId = newId
        // Written only after the key is stored, so if the upsert throws, rotation stays due on the
        // next call.
        authRepository.lastSignedPreKeyRotation = now

        Log.d(TAG, "Rotated signed pre-key: id=$newId")

        return RotatedSignedPreKey(
            signedPreKey = signedPreKey.keyPair.publicKey.serialize().toBase64(),
            signedPreKeySignature = signedPreKey.signature.toBase64(),
            signedPreKeyId = newId
        )
    }

    /**
     * Generate 50 new pre-keys.
     * Returns their public keys for upload.
     */
    suspend fun generateReplenishPreKeys(): List<PreKeyPublic> {
        // For example, a counter of 101 gives ids 101 to 150 and leaves the counter at 151.
        val startId = authRepository.nextPreKeyId
        val preKeys = KeyHelper.generatePreKeys(startId, REPLENISH_PRE_KEY_COUNT)
        signalDao.upsertPreKeys(
            preKeys.map { SignalPreKeyEntity(keyId = it.id, keyData = it.serialize()) }
        )
        authRepository.nextPreKeyId = startId + REPLENISH_PRE_KEY_COUNT

        Log.d(TAG, "Replenished $REPLENISH_PRE_KEY_COUNT pre-keys (${startId}..${startId + REPLENISH_PRE_KEY_COUNT - 1})")

        return preKeys.map { PreKeyPublic(it.id, it.keyPair.publicKey.serialize().toBase64()) }
    }

    /** Local count of stored pre-keys. */
    suspend fun localPreKeyCount(): Int = signalDao.countPreKeys()

    /**
     * NO_WRAP keeps the output on one line, matching the flag used to store and decode the
     * identity pair.
     */
    private fun ByteArray.toBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)
}
