/*
 * Encrypts and decrypts backup bytes with AES-GCM, using a key stretched from a passphrase by
 * PBKDF2-HMAC-SHA256. encrypt draws a fresh salt and IV on every call and packs them, with the
 * iteration count, in front of the ciphertext as one Base64 string. decrypt reads those fields
 * back, so the passphrase alone rebuilds the key. One SecureRandom serves all calls.
 */
package org.evvato.sync.crypto.backup

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BackupCrypto @Inject constructor() {

    companion object {
        private const val AES_GCM = "AES/GCM/NoPadding"
        private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
        private const val TAG_BITS = 128
        private const val IV_SIZE = 12
        private const val SALT_SIZE = 32
        private const val KEY_LENGTH_BITS = 256
        private const val DEFAULT_ITERATIONS = 600_000
    }

    private val random = SecureRandom()

    /**
     * The iteration count is stored in the output, so decrypt derives the same key whatever value
     * the caller chose.
     */
    fun encrypt(data: ByteArray, passphrase: String, iterations: Int = DEFAULT_ITERATIONS): String {
        val salt = ByteArray(SALT_SIZE).also { random.nextBytes(it) }
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val key = deriveKey(passphrase, salt, iterations)

        val secretKey = SecretKeySpec(key, "AES")
        val spec = GCMParameterSpec(TAG_BITS, iv)
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)

        val ciphertext = cipher.doFinal(data)

        // Format: salt(32) + iv(12) + iterations(4) + ciphertext
        val iterationBytes = byteArrayOf(
            (iterations shr 24).toByte(),
            (iterations shr 16).toByte(),
            (iterations shr 8).toByte(),
            iterations.toByte()
        )

        // The GCM ciphertext already ends with its 16-byte tag, so nothing else needs storing.
        val result = ByteArray(SALT_SIZE + IV_SIZE + 4 + ciphertext.size)
        System.arraycopy(salt, 0, result, 0, SALT_SIZE)
        System.arraycopy(iv, 0, result, SALT_SIZE, IV_SIZE)
        System.arraycopy(iterationBytes, 0, result, SALT_SIZE + IV_SIZE, 4)
        System.arraycopy(ciphertext, 0, result, SALT_SIZE + IV_SIZE + 4, ciphertext.size)

        return Base64.encodeToString(result, Base64.NO_WRAP)
    }

    fun decrypt(encryptedBase64: String, passphrase: String): ByteArray {
        val data = Base64.decode(encryptedBase64, Base64.NO_WRAP)
        // The 48 header bytes plus the 16-byte tag give a 64-byte minimum. Shorter input fails
        // here with IllegalArgumentException instead of failing inside the cipher.
        require(data.size >= SALT_SIZE + IV_SIZE + 4 + TAG_BITS / 8) { "Backup data too short" }

        val salt = data.copyOfRange(0, SALT_SIZE)
        val iv = data.copyOfRange(SALT_SIZE, SALT_SIZE + IV_SIZE)
        // Rebuilds the big-endian count that encrypt wrote. The and 0xFF stops sign extension, so
        // 600000, stored as 00 09 27 C0, reads back as 600000 and not as a negative number.
        val iterations = ((data[SALT_SIZE + IV_SIZE].toInt() and 0xFF) shl 24) or
                ((data[SALT_SIZE + IV_SIZE + 1].toInt() and 0xFF) shl 16) or
                ((data[SALT_SIZE + IV_SIZE + 2].toInt() and 0xFF) shl 8) or
                (data[SALT_SIZE + IV_SIZE + 3].toInt() and 0xFF)
        val ciphertext = data.copyOfRange(SALT_SIZE + IV_SIZE + 4, data.size)

        val key = deriveKey(passphrase, salt, iterations)
        val secretKey = SecretKeySpec(key, "AES")
        val spec = GCMParameterSpec(TAG_BITS, iv)
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

        // A wrong passphrase or altered data fails the tag check and throws here.
        return cipher.doFinal(ciphertext)
    }

    private fun deriveKey(passphrase: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, iterations, KEY_LENGTH_BITS)
        val factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
        return factory.generateSecret(spec).encoded
    }
}
