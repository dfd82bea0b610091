package org.evvato.sync.crypto.pin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PinCryptoTest {
    private val crypto = PinCrypto()
    private val salt = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"

    @Test
    fun argon2idHashEqualsReferenceAndVerifiesOnlyTheSamePin() {
        // Reference: `echo -n 1234 | argon2 <salt> -id -t 3 -k 65536 -p 1 -l 32 -r` (the Argon2 reference CLI, v1.3).
        val stored = crypto.hashPin(salt, "1234")
        assertEquals("\$a2\$9453d85966de57ed5bb9a488a542c6f87db95cf3b56b88fea46e4bead9ff65f9", stored)
        assertTrue(crypto.verifyPin(salt, "1234", stored))
        assertFalse(crypto.verifyPin(salt, "4321", stored))
    }

    @Test
    fun legacySha256HashIsVerifiedBySha256() {
        // sha256(salt + "1234")
        val legacy = "2223a4b7adb1716dd4dae850359dc99249053f4a97061798040f39668368c886"
        assertTrue(crypto.isLegacyHash(legacy))
        assertTrue(crypto.verifyPin(salt, "1234", legacy))
    }
}
