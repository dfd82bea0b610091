package org.evvato.sync.network.telemetry.anon

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.whispersystems.curve25519.Curve25519

/**
 * Sealed-box v1. Wire layout:
 *   [0]      version byte = 1
 *   [1..33)  ephemeral X25519 pubkey (32)
 *   [33..45) AES-GCM nonce (12)
 *   [45..]   ciphertext || GCM tag
 * AEAD: AES-256-GCM. AAD = version byte + ephemeral pubkey (binds them).
 * Key: HKDF-SHA256(ikm=X25519 shared secret, salt=empty, info="phantom-telem-v1"||eph_pub).
 */
object SealedBox {
    private const val V1: Byte = 1
    private val INFO = "phantom-telem-v1".toByteArray(Charsets.US_ASCII)
    private val rng = SecureRandom()
    private val curve = Curve25519.getInstance(Curve25519.BEST)

    fun seal(plaintext: ByteArray, recipientPub: ByteArray): ByteArray {
        require(recipientPub.size == 32) { "recipientPub must be 32 bytes" }
        // A fresh ephemeral key per call gives every message its own derived key, so the sender
        // keeps no secret that could later open it.
        val eph = curve.generateKeyPair()
        val shared = curve.calculateAgreement(recipientPub, eph.privateKey)
        // Putting the ephemeral pubkey into the HKDF info ties the key to this exact wire header;
        // open must build the same info.
        val key = Hkdf.sha256(shared, salt = ByteArray(0), info = INFO + eph.publicKey, length = 32)
        val nonce = ByteArray(12).also { rng.nextBytes(it) }
        // This must match the first 33 wire bytes byte for byte, or open fails the tag check.
        val aad = ByteArray(1 + 32).also { it[0] = V1; System.arraycopy(eph.publicKey, 0, it, 1, 32) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce),
        )
        cipher.updateAAD(aad)
        val ct = cipher.doFinal(plaintext)
        val out = ByteArray(1 + 32 + 12 + ct.size)
        out[0] = V1
        System.arraycopy(eph.publicKey, 0, out, 1, 32)
        System.arraycopy(nonce, 0, out, 33, 12)
        System.arraycopy(ct, 0, out, 45, ct.size)
        return out
    }

    /** Inverse of [seal], using the recipient's private key. */
    fun open(wire: ByteArray, recipientPriv: ByteArray): ByteArray {
        // A 45-byte minimum still leaves no room for the 16-byte tag; shorter ciphertext, like any
        // altered byte, makes doFinal throw instead of returning data.
        require(wire.size >= 45 && wire[0] == V1) { "bad wire" }
        val ephPub = wire.copyOfRange(1, 33)
        val nonce = wire.copyOfRange(33, 45)
        val ct = wire.copyOfRange(45, wire.size)
        val shared = curve.calculateAgreement(ephPub, recipientPriv)
        val key = Hkdf.sha256(shared, ByteArray(0), INFO + ephPub, 32)
        // This is rebuilt from the received header, so any change to the version or key is caught
        // by GCM.
        val aad = ByteArray(33).also { it[0] = V1; System.arraycopy(ephPub, 0, it, 1, 32) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce),
        )
        cipher.updateAAD(aad)
        return cipher.doFinal(ct)
    }
}
