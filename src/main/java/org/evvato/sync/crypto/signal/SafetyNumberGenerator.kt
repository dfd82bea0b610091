package org.evvato.sync.crypto.signal

import kotlin.text.Charsets

import org.whispersystems.libsignal.IdentityKey
import org.whispersystems.libsignal.InvalidKeyException
import org.whispersystems.libsignal.fingerprint.NumericFingerprintGenerator

object SafetyNumberGenerator {

    /**
     * Both ends must use the same version and iteration count, or the same key pair yields
     * different numbers.
     */
    private const val VERSION = 2
    private const val ITERATIONS = 5200

    /**
     * Generates a human-readable Safety Number string.
     * Format: groups of 5 digits separated by spaces, 4 groups per line.
     *
     * @param ownUserId The userId of the local user.
     * @param ownIdentityKey The local user's public identity key bytearray.
     * @param contactUserId The userId of the remote contact.
     * @param contactIdentityKey The remote user's public identity key bytearray.
     */
    @Throws(InvalidKeyException::class)
    fun generate(
        ownUserId: String,
        ownIdentityKey: ByteArray,
        contactUserId: String,
        contactIdentityKey: ByteArray
    ): String {
        // Offset 0 means each byte array must begin with the serialized public key itself.
        val generator = NumericFingerprintGenerator(ITERATIONS)
        
        // Combine user ids and identity keys into a fingerprint;
        // we extract the display text (numeric fingerprint).
        val fingerprint = generator.createFor(
            VERSION,
            ownUserId.toByteArray(Charsets.UTF_8),
            IdentityKey(ownIdentityKey, 0),
            contactUserId.toByteArray(Charsets.UTF_8),
            IdentityKey(contactIdentityKey, 0)
        )
        
        // The libsignal displayable text is 60 digits, so formatting gives 12 groups of 5 on 3
        // lines.
        val displayable = fingerprint.getDisplayableFingerprint().getDisplayText()!!
        
        return formatSafetyNumber(displayable)
    }

    /**
     * Formats the safety number into groups of 5 digits, 4 groups per line.
     */
    private fun formatSafetyNumber(digits: String): String {
        val groups = digits.chunked(5)
        // Example: 60 digits become 12 groups, joined as 3 lines of 4 groups, each group separated
        // by a space.
        val lines = groups.chunked(4) { it.joinToString(" ") }
        return lines.joinToString("\n")
    }

    /**
     * Exposes the raw, scannable identity fingerprint data directly from libsignal.
     */
    @Throws(InvalidKeyException::class)
    fun generateScannableData(
        ownUserId: String,
        ownIdentityKey: ByteArray,
        contactUserId: String,
        contactIdentityKey: ByteArray
    ): ByteArray {
        val generator = NumericFingerprintGenerator(ITERATIONS)
        val fingerprint = generator.createFor(
            VERSION,
            ownUserId.toByteArray(Charsets.UTF_8),
            IdentityKey(ownIdentityKey, 0),
            contactUserId.toByteArray(Charsets.UTF_8),
            IdentityKey(contactIdentityKey, 0)
        )
        // Serialized form for QR exchange; it is compared on the other device, not shown as text.
        return fingerprint.getScannableFingerprint().getSerialized()
    }
}
