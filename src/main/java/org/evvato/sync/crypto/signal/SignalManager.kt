package org.evvato.sync.crypto.signal

import android.util.Base64
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.model.EncryptedPayload
import org.whispersystems.libsignal.IdentityKey
import org.whispersystems.libsignal.SessionBuilder
import org.whispersystems.libsignal.SessionCipher
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.ecc.Curve
import org.whispersystems.libsignal.ecc.ECPublicKey
import org.whispersystems.libsignal.protocol.CiphertextMessage
import org.whispersystems.libsignal.protocol.PreKeySignalMessage
import org.whispersystems.libsignal.protocol.SignalMessage
import org.whispersystems.libsignal.state.PreKeyBundle

@Singleton
class SignalManager @Inject constructor(
    private val protocolStore: SignalProtocolStoreImpl,
) {
    // Per-peer session locks to prevent concurrent decrypt/encrypt on the same session.
    private val peerLocks = ConcurrentHashMap<String, Any>()

    /**
     * computeIfAbsent is atomic, so two threads asking for the same peer always get the same lock
     * object. Entries are never removed, so the map grows by one per peer seen.
     */
    private fun lockFor(peerId: String): Any = peerLocks.computeIfAbsent(peerId) { Any() }

    companion object {
        private const val TAG = "SignalManager"
        /**
         * Every address uses device id 1, so each user id maps to exactly one session in the
         * store.
         */
        private const val DEVICE_ID = 1 // Single device per account
    }

    /**
     * Initialize a Signal session from a server-returned pre-key bundle.
     * Called when opening a chat with someone for the first time.
     *
     * Uses libsignal's SessionBuilder for proper X3DH handshake:
     * - DH exchange between our identity and recipient's signed pre-key
     * - If one-time pre-key exists: extra DH with OTK
     * - Derives shared secret via HKDF
     * - Initializes the Double Ratchet session
     */
    fun initSession(recipientId: String, bundle: ServerPreKeyBundle) {
        // Building a session rewrites the stored session for this peer, so it takes the same lock
        // as encrypt and decrypt to keep a half-built session from being used.
        synchronized(lockFor(recipientId)) {
            val address = SignalProtocolAddress(recipientId, DEVICE_ID)
            val sessionBuilder = SessionBuilder(protocolStore, address)

            val identityKey = IdentityKey(
                Base64.decode(bundle.identityKey, Base64.NO_WRAP), 0
            )
            val signedPreKey: ECPublicKey = Curve.decodePoint(
                Base64.decode(bundle.signedPreKey, Base64.NO_WRAP), 0
            )
            val signedPreKeySig = Base64.decode(bundle.signedPreKeySignature, Base64.NO_WRAP)

            // One-time pre-key may be null if all were consumed — X3DH works without it
            val oneTimePreKey: ECPublicKey? = bundle.oneTimePreKey?.let { otk ->
                Curve.decodePoint(Base64.decode(otk, Base64.NO_WRAP), 0)
            }

            val preKeyBundle = PreKeyBundle(
                bundle.registrationId,
                DEVICE_ID,
                bundle.oneTimePreKeyId ?: 0,
                oneTimePreKey,
                bundle.signedPreKeyId,
                signedPreKey,
                signedPreKeySig,
                identityKey
            )

            // libsignal's SessionBuilder.process() does proper X3DH:
            // 1. Verifies signature on signed pre-key
            // 2. Performs DH1 = DH(our_identity, their_signed_prekey)
            // 3. If one-time pre-key exists: DH4 = DH(our_ephemeral, their_otk)
            // 4. SK = HKDF(DH1 || DH2 || DH3 [|| DH4])
            // 5. Initializes Double Ratchet with SK
            sessionBuilder.process(preKeyBundle)

            if (BuildConfig.DEBUG) Log.d(TAG, "[X3DH] Session initialized with $recipientId, hasOneTimePreKey=${bundle.oneTimePreKeyId != null}, signedPreKeyId=${bundle.signedPreKeyId}")
        }
    }

    /**
     * Check if a session exists with the given user.
     */
    fun hasSession(userId: String): Boolean {
        // Reads the store without the peer lock, so the answer can change right after it returns
        // if initSession runs on another thread.
        val address = SignalProtocolAddress(userId, DEVICE_ID)
        return protocolStore.containsSession(address)
    }

    /**
     * Encrypt a message for the given recipient.
     * Returns (type, body) where type is 2=whisper, 3=pre_key.
     * Per-peer synchronized for Double Ratchet state consistency.
     */
    fun encrypt(recipientId: String, plaintext: String): EncryptedPayload {
        // Each encrypt advances the ratchet, so two messages to one peer must not read and write
        // the session at the same time.
        synchronized(lockFor(recipientId)) {
            val address = SignalProtocolAddress(recipientId, DEVICE_ID)
            val cipher = SessionCipher(protocolStore, address)

            // The bytes go to the cipher unpadded; any padding would have to be added here, and
            // decrypt returns exactly what was sent.
            val plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)
            val ciphertextMessage = cipher.encrypt(plaintextBytes)

            val typeName = when (ciphertextMessage.type) {
                CiphertextMessage.WHISPER_TYPE -> "Whisper(Ratchet)"
                CiphertextMessage.PREKEY_TYPE -> "PreKey(X3DH)"
                else -> "Unknown(${ciphertextMessage.type})"
            }
            if (BuildConfig.DEBUG) Log.d(TAG, "[ENC] to=$recipientId, type=$typeName, bodyLen=${ciphertextMessage.serialize().size}b")
            // The type is kept next to the body because decrypt needs it to choose between
            // SignalMessage and PreKeySignalMessage.
            return EncryptedPayload(
                type = ciphertextMessage.type,
                body = Base64.encodeToString(ciphertextMessage.serialize(), Base64.NO_WRAP)
            )
        }
    }

    /**
     * Decrypt a received message from the given sender.
     * Per-peer synchronized to prevent concurrent Double Ratchet state corruption.
     */
    fun decrypt(senderId: String, payload: EncryptedPayload): String {
        synchronized(lockFor(senderId)) {
            val address = SignalProtocolAddress(senderId, DEVICE_ID)
            val cipher = SessionCipher(protocolStore, address)

            val ciphertextBytes = Base64.decode(payload.body, Base64.NO_WRAP)
            val typeName = when (payload.type) {
                CiphertextMessage.WHISPER_TYPE -> "Whisper(Ratchet)"
                CiphertextMessage.PREKEY_TYPE -> "PreKey(X3DH)"
                else -> "Unknown(${payload.type})"
            }
            if (BuildConfig.DEBUG) Log.d(TAG, "[DEC] from=$senderId, type=$typeName, bodyLen=${ciphertextBytes.size}b")

            // The type field picks the parser, so a payload whose type disagrees with its body
            // fails to parse instead of being decrypted the other way; any type other than whisper
            // or pre-key throws.
            val plainBytes = when (payload.type) {
                CiphertextMessage.WHISPER_TYPE -> {
                    val message = SignalMessage(ciphertextBytes)
                    cipher.decrypt(message)
                }
                CiphertextMessage.PREKEY_TYPE -> {
                    val preKeyMessage = PreKeySignalMessage(ciphertextBytes)
                    cipher.decrypt(preKeyMessage)
                }
                else -> throw IllegalArgumentException("Unknown message type: ${payload.type}")
            }

            if (BuildConfig.DEBUG) Log.d(TAG, "[DEC] Success, plaintextLen=${plainBytes.size}b")
            return String(plainBytes, Charsets.UTF_8)
        }
    }

    /**
     * Get the identity key fingerprint for safety number display.
     */
    fun getIdentityKey(userId: String): String? {
        val address = SignalProtocolAddress(userId, DEVICE_ID)
        // Null when no identity has been stored for this peer yet, as before any session exists.
        val key = protocolStore.getIdentity(address) ?: return null
        return Base64.encodeToString(key.serialize(), Base64.NO_WRAP)
    }

    /**
     * Get our own identity key for fingerprint comparison.
     */
    fun getOwnIdentityKey(): String {
        val keyPair = protocolStore.identityKeyPair
        return Base64.encodeToString(keyPair.publicKey.serialize(), Base64.NO_WRAP)
    }

    /**
     * Removes every session for the user id, not just device 1, under the peer lock so it waits
     * for an encrypt or decrypt already holding it.
     */
    fun deleteSession(userId: String) {
        synchronized(lockFor(userId)) {
            protocolStore.deleteAllSessions(userId)
        }
        Log.d(TAG, "Sessions deleted for $userId")
    }

    /**
     * Generate a human-readable safety number for verifying identity between two users.
     * Both users must generate the same number (order-independent) — if different,
     * someone is intercepting the connection.
     */
    fun generateSafetyNumber(ownUserId: String, contactUserId: String): String? {
        // No contact identity means no number can be shown, so null is returned before any work is
        // done.
        val contactIdentityB64 = getIdentityKey(contactUserId) ?: return null
        val ownIdentityB64 = getOwnIdentityKey()

        val ownIdentityBytes = Base64.decode(ownIdentityB64, Base64.NO_WRAP)
        val contactIdentityBytes = Base64.decode(contactIdentityB64, Base64.NO_WRAP)

        // Generator failures are logged and turned into null, so callers see the same result as a
        // missing contact key.
        return try {
            SafetyNumberGenerator.generate(
                ownUserId, ownIdentityBytes,
                contactUserId, contactIdentityBytes
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to generate safety number for $contactUserId", e)
            null
        }
    }

    /**
     * Mark a contact as verified (safety number matched in person).
     */
    fun setVerified(userId: String, verified: Boolean) {
        protocolStore.setVerified(userId, verified)
        Log.d(TAG, "Contact $userId verified=$verified")
    }

    /**
     * Check if a contact has been verified.
     */
    fun isVerified(userId: String): Boolean = protocolStore.isVerified(userId)

    /**
     * Server-returned pre-key bundle DTO.
     */
    data class ServerPreKeyBundle(
        val identityKey: String,
        val signedPreKey: String,
        val signedPreKeyId: Int,
        val signedPreKeySignature: String,
        val oneTimePreKeyId: Int?,
        val oneTimePreKey: String?,
        val registrationId: Int,
    )
}
