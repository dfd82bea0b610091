/*
 * Encrypts and decrypts group messages with AES-GCM, using 32-byte keys held in GroupKeyStore.
 * encrypt seals the text with the group's active key and puts that key's id in front of it.
 * decrypt uses the id to find the key directly. If the lookup or the decryption fails, decrypt
 * falls back to the group's recent keys, trying each payload both with and without the prefix. The
 * WithKey methods hold the IV-plus-ciphertext layout and also work on raw key bytes.
 */
package org.evvato.sync.crypto.group

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class GroupCryptoManager @Inject constructor(
    private val groupKeyStore: GroupKeyStore
) {
    companion object {
        private const val AES_GCM = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128
        private const val KEY_SIZE = 32
        private const val TAG = "GroupCrypto"
    }

    private val random = SecureRandom()

    /**
     * 32 random bytes make an AES-256 key, which is what the WithKey methods take.
     */
    fun generateGroupKey(): ByteArray {
        val key = ByteArray(KEY_SIZE)
        random.nextBytes(key)
        return key
    }

    suspend fun encrypt(groupId: String, plaintext: String): String {
        val key = groupKeyStore.getActiveKeyWithId(groupId)
            ?: throw IllegalStateException("No group key for $groupId")

        val cipherBase64 = encryptWithKey(key.keyData, plaintext)
        // Wire format: [4-byte keyId][cipherData]
        val cipherBytes = Base64.decode(cipherBase64, Base64.NO_WRAP)
        // The id is written as 4 big-endian bytes, so keyId 5 becomes 00 00 00 05, and decrypt
        // reads it back the same way.
        val keyIdBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(key.keyId.toInt()).array()
        val result = ByteArray(4 + cipherBytes.size)
        System.arraycopy(keyIdBytes, 0, result, 0, 4)
        System.arraycopy(cipherBytes, 0, result, 4, cipherBytes.size)
        return Base64.encodeToString(result, Base64.NO_WRAP)
    }

    suspend fun decrypt(groupId: String, ciphertext: String): String {
        val rawBytes = Base64.decode(ciphertext, Base64.NO_WRAP)

        // Try keyId-prefixed format first
        if (rawBytes.size > 4) {
            // Any input longer than 4 bytes is read as prefixed. For unprefixed data, the first IV
            // bytes become an id that may match no key or the wrong one, and both cases fall
            // through to the loops below.
            val keyId = ByteBuffer.wrap(rawBytes, 0, 4).order(ByteOrder.BIG_ENDIAN).int
            val matchingKey = groupKeyStore.getKeyById(groupId, keyId.toLong())
            if (matchingKey != null) {
                val cipherBase64 = Base64.encodeToString(rawBytes.copyOfRange(4, rawBytes.size), Base64.NO_WRAP)
                try {
                    // The exception is swallowed so that a stale or mismatched id still gets the
                    // fallback attempts.
                    return decryptWithKey(matchingKey, cipherBase64)
                } catch (_: Exception) { /* fall through */ }
            }
        }

        // Fallback: try recent keys (unprefixed format or keyId not found)
        val keys = groupKeyStore.getRecentKeys(groupId, 3)
        if (keys.isEmpty()) throw IllegalStateException("No group keys for $groupId")

        // Try stripping 4-byte prefix (unknown keyId, brute force)
        val payload = if (rawBytes.size > 4) {
            Base64.encodeToString(rawBytes.copyOfRange(4, rawBytes.size), Base64.NO_WRAP)
        } else {
            ciphertext
        }

        // A wrong key fails the GCM tag check and throws, which moves the loop to the next key.
        // The first key that verifies wins.
        for (key in keys) {
            try {
                return decryptWithKey(key, payload)
            } catch (_: Exception) {
                // Try next key
            }
        }

        // Last resort: try original ciphertext without stripping
        for (key in keys) {
            // This pass handles unprefixed messages, which the pass above cut short by 4 IV bytes.
            try {
                return decryptWithKey(key, ciphertext)
            } catch (_: Exception) {
                // Try next key
            }
        }

        throw IllegalStateException("None of the keys decrypted the message for $groupId")
    }

    /**
     * The result is the IV, then the ciphertext with its 16-byte tag, in Base64. A fresh IV on
     * each call keeps an IV from repeating under the same key.
     */
    fun encryptWithKey(keyBytes: ByteArray, plaintext: String): String {
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val secretKey = SecretKeySpec(keyBytes, "AES")
        val spec = GCMParameterSpec(TAG_BITS, iv)
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        val result = ByteArray(IV_SIZE + ciphertext.size)
        System.arraycopy(iv, 0, result, 0, IV_SIZE)
        System.arraycopy(ciphertext, 0, result, IV_SIZE, ciphertext.size)
        return Base64.encodeToString(result, Base64.NO_WRAP)
    }

    fun decryptWithKey(keyBytes: ByteArray, ciphertextBase64: String): String {
        val combined = Base64.decode(ciphertextBase64, Base64.NO_WRAP)
        // 12 IV bytes plus the 16-byte tag make 28, the smallest valid input, which is exactly
        // what an empty plaintext encrypts to.
        if (combined.size < IV_SIZE + TAG_BITS / 8) {
            throw IllegalArgumentException("Ciphertext too short: ${combined.size} bytes")
        }
        val iv = combined.copyOfRange(0, IV_SIZE)
        val ciphertext = combined.copyOfRange(IV_SIZE, combined.size)
        val secretKey = SecretKeySpec(keyBytes, "AES")
        val spec = GCMParameterSpec(TAG_BITS, iv)
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }
}
