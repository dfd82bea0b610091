package org.evvato.sync.crypto.backup

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupCryptoTest {
    private val crypto = BackupCrypto()
    private val data = "{\"contacts\":[]}".toByteArray()

    @Test
    fun roundTripWithThePassphraseAndRefusalWithAnother() {
        val sealed = crypto.encrypt(data, "correct horse", iterations = 1000)
        assertArrayEquals(data, crypto.decrypt(sealed, "correct horse"))
        assertThrows(javax.crypto.AEADBadTagException::class.java) { crypto.decrypt(sealed, "wrong horse") }
    }
}
