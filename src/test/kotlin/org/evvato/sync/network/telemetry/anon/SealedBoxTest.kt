package org.evvato.sync.network.telemetry.anon

import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.whispersystems.curve25519.Curve25519

class SealedBoxTest {
    private val curve = Curve25519.getInstance(Curve25519.BEST)

    @Test
    fun sealedRecordOpensWithTheMatchingKeyOnly() {
        val owner = curve.generateKeyPair()
        val record = """{"v":3,"method":"byedpi_split1"}""".toByteArray()
        val wire = SealedBox.seal(record, owner.publicKey)
        assertArrayEquals(record, SealedBox.open(wire, owner.privateKey))
        try {
            SealedBox.open(wire, curve.generateKeyPair().privateKey)
            throw AssertionError("opened with a foreign key")
        } catch (_: AEADBadTagException) {
        }
    }
}
