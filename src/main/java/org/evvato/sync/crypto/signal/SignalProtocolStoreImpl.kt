/*
 * Stores libsignal protocol state (remote identity keys, sessions, one-time pre-keys and signed
 * pre-keys) through SignalDao, and reads the local identity key pair and registration id from
 * AuthRepository. Every DAO call is wrapped in runBlocking, because the store interface methods
 * return plain values, so each caller's thread waits until the database answers. Identity rows are
 * keyed by address name alone, while session rows are keyed by name plus device id. When a known
 * address presents a different identity key, saveIdentity reports the address to
 * IdentityCompromiseHandler and leaves the stored key untouched, so isTrustedIdentity keeps
 * rejecting the new key. Records are persisted as serialized byte arrays and rebuilt with
 * libsignal constructors on load.
 */
package org.evvato.sync.crypto.signal

import android.util.Base64
import android.util.Log

import kotlinx.coroutines.runBlocking

import org.evvato.sync.data.local.dao.SignalDao
import org.evvato.sync.data.local.entity.SignalIdentityEntity
import org.evvato.sync.data.local.entity.SignalPreKeyEntity
import org.evvato.sync.data.local.entity.SignalSessionEntity
import org.evvato.sync.data.local.entity.SignalSignedPreKeyEntity
import org.evvato.sync.data.repository.AuthRepository
import org.whispersystems.libsignal.IdentityKey
import org.whispersystems.libsignal.IdentityKeyPair
import org.whispersystems.libsignal.InvalidKeyIdException
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.state.IdentityKeyStore
import org.whispersystems.libsignal.state.PreKeyRecord
import org.whispersystems.libsignal.state.SessionRecord
import org.whispersystems.libsignal.state.SignalProtocolStore
import org.whispersystems.libsignal.state.SignedPreKeyRecord

/**
 * Persistent implementation of [SignalProtocolStore] backed by [SignalDao].
 */
class SignalProtocolStoreImpl(
    private val signalDao: SignalDao,
    private val authRepository: AuthRepository,
    private val identityCompromiseHandler: IdentityCompromiseHandler,
) : SignalProtocolStore {

    companion object {
        private const val TAG = "SignalStore"
    }

    // -- IdentityKeyStore --

    override fun getIdentityKeyPair(): IdentityKeyPair {
        // The key pair must be generated and saved before any protocol operation runs; until then
        // every call that needs it throws IllegalStateException.
        val b64 = authRepository.identityKeyPairBase64
            ?: throw IllegalStateException("Identity key pair not generated yet")
        return IdentityKeyPair(Base64.decode(b64, Base64.NO_WRAP))
    }

    override fun getLocalRegistrationId(): Int {
        return runBlocking { authRepository.registrationId }
    }

    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): Boolean {
        val existing = runBlocking { signalDao.getIdentity(address.name) }
        // This is true only when a row already exists and its bytes differ from the incoming key.
        // For example, a stored key A and an incoming key A give false, and so does a first
        // sighting with no row at all.
        val keyChanged = existing != null && !existing.identityKey.contentEquals(identityKey.serialize())

        if (keyChanged) {
            Log.w(TAG, "Identity key changed for ${address.name} -- marking compromised")
            // This returns before the upsert, so the old key stays on record and later trust
            // checks against the new key fail.
            identityCompromiseHandler.onIdentityChanged(address.name)
            return false
        }

        runBlocking {
            // Writing the row marks it trusted and carries over the earlier isVerified flag.
            // Re-saving an unchanged key keeps a manual verification, while a first-seen identity
            // starts unverified.
            signalDao.upsertIdentity(
                SignalIdentityEntity(
                    address = address.name,
                    identityKey = identityKey.serialize(),
                    isTrusted = true,
                    isVerified = existing?.isVerified ?: false,
                )
            )
        }
        return keyChanged
    }

    override fun isTrustedIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
        direction: IdentityKeyStore.Direction,
    ): Boolean {
        val existing = runBlocking { signalDao.getIdentity(address.name) }
        // Trust-on-first-use: if we have never seen this identity, trust it
        if (existing == null) return true
        // Trust only if the key matches what we have on record
        return existing.identityKey.contentEquals(identityKey.serialize())
    }

    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? {
        val entity = runBlocking { signalDao.getIdentity(address.name) } ?: return null
        // The stored bytes are a whole serialized key, so parsing starts at offset 0.
        return IdentityKey(entity.identityKey, 0)
    }

    /** Mark an identity as verified. */
    fun setVerified(userId: String, verified: Boolean) {
        runBlocking { signalDao.setVerified(userId, verified) }
    }

    /** Check if a contact's identity key has been manually verified. */
    @Throws(InterruptedException::class)
    fun isVerified(userId: String): Boolean {
        // runBlocking can throw InterruptedException when the calling thread is interrupted. A
        // null result from the DAO reads as false.
        return runBlocking { signalDao.isVerified(userId) } ?: false
    }

    // -- SessionStore --

    override fun loadSession(address: SignalProtocolAddress): SessionRecord {
        val entity = runBlocking { signalDao.getSession(address.name, address.deviceId) }
        // A missing row yields a fresh empty SessionRecord rather than null, so use
        // containsSession to tell an absent session from a stored one.
        return entity?.let { SessionRecord(it.sessionData) } ?: SessionRecord()
    }

    override fun getSubDeviceSessions(name: String): List<Int> {
        // This returns the device id of every stored session row for the name, in the order the
        // DAO returns them.
        return runBlocking { signalDao.getSessionsByAddress(name) }.map { it.deviceId }
    }

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) {
        runBlocking {
            signalDao.upsertSession(
                SignalSessionEntity(
                    address = address.name,
                    deviceId = address.deviceId,
                    sessionData = record.serialize(),
                )
            )
        }
    }

    override fun containsSession(address: SignalProtocolAddress): Boolean {
        // Checks by name and address.deviceId, so only a session for this exact device returns
        // true.
        return runBlocking { signalDao.getSession(address.name, address.deviceId) } != null
    }

    override fun deleteSession(address: SignalProtocolAddress) {
        runBlocking { signalDao.deleteSession(address.name, address.deviceId) }
    }

    override fun deleteAllSessions(name: String) {
        // This removes the sessions for every device under the name, while the identity row stays
        // in place.
        runBlocking { signalDao.deleteSessionsByAddress(name) }
    }

    // -- PreKeyStore --

    @Throws(InvalidKeyIdException::class)
    override fun loadPreKey(preKeyId: Int): PreKeyRecord {
        // An unknown id raises InvalidKeyIdException, the checked error the PreKeyStore contract
        // declares for a missing key.
        val entity = runBlocking { signalDao.getPreKey(preKeyId) }
            ?: throw InvalidKeyIdException("PreKey $preKeyId not found")
        return PreKeyRecord(entity.keyData)
    }

    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) {
        runBlocking {
            // Upserting means that storing under an existing id replaces the earlier record.
            signalDao.upsertPreKey(SignalPreKeyEntity(preKeyId, record.serialize()))
        }
    }

    override fun containsPreKey(preKeyId: Int): Boolean {
        return runBlocking { signalDao.getPreKey(preKeyId) } != null
    }

    override fun removePreKey(preKeyId: Int) {
        runBlocking { signalDao.deletePreKey(preKeyId) }
    }

    // -- SignedPreKeyStore --

    @Throws(InvalidKeyIdException::class)
    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord {
        val entity = runBlocking { signalDao.getSignedPreKey(signedPreKeyId) }
            ?: throw InvalidKeyIdException("Signed PreKey $signedPreKeyId not found")
        return SignedPreKeyRecord(entity.keyData)
    }

    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> {
        // Each stored signed pre-key is deserialized here, and an empty table gives an empty list.
        return runBlocking { signalDao.getAllSignedPreKeys() }.map {
            SignedPreKeyRecord(it.keyData)
        }
    }

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) {
        runBlocking {
            signalDao.upsertSignedPreKey(
                SignalSignedPreKeyEntity(signedPreKeyId, record.serialize())
            )
        }
    }

    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean {
        return runBlocking { signalDao.getSignedPreKey(signedPreKeyId) } != null
    }

    override fun removeSignedPreKey(signedPreKeyId: Int) {
        runBlocking { signalDao.deleteSignedPreKey(signedPreKeyId) }
    }
}
