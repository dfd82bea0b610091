package org.evvato.sync.crypto.pin

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.test.core.app.ApplicationProvider
import java.security.KeyStore
import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WipeGuardTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun keystoreAliases() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.aliases().toList().sorted()

    @Test
    fun interruptedWipeDestroysTheNamedMasterKeysOnNextBoot() {
        val named = listOf("_androidx_security_master_key_", "phantom_ephemeral_mk", "phantom_storage_mk")
        for (alias in named + "other_key") {
            val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            KeyGenerator.getInstance("AES", "AndroidKeyStore").apply { init(spec) }.generateKey()
        }

        WipeGuard.completeIfPending(context)
        assertEquals((named + "other_key").sorted(), keystoreAliases())

        WipeGuard.markPending(context)
        WipeGuard.completeIfPending(context)
        assertEquals(listOf("other_key"), keystoreAliases())
        assertFalse(WipeGuard.isPending(context))
    }
}
