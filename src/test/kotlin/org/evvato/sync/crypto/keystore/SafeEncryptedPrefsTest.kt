package org.evvato.sync.crypto.keystore

import android.content.Context
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafeEncryptedPrefsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    private val k1 = { PhantomMasterKeys.storage(context) }
    private val k2 = { PhantomMasterKeys.ephemeral(context) }

    private fun open(primary: () -> MasterKey, fallbacks: List<() -> MasterKey> = emptyList()) =
        SafeEncryptedPrefs.create(context, "t_prefs", "alias", primary, fallbacks)

    @Test
    fun writtenValueIsReadBackAndStoredEncrypted() {
        open(k1).edit().putString("token", "secret-1").commit()
        assertEquals("secret-1", open(k1).getString("token", null))
        val raw = context.getSharedPreferences("t_prefs", Context.MODE_PRIVATE).all
        assertTrue(raw.isNotEmpty() && raw.keys.none { it == "token" } && raw.values.none { it == "secret-1" })
    }

    @Test
    fun fileUnderAnotherKeyOpensWithTheFallbackElseRecoveryIsDeferred() {
        open(k1).edit().putString("token", "secret-1").commit()
        assertEquals("secret-1", open(k2, fallbacks = listOf(k1)).getString("token", null))
        try {
            open(k2)
            fail("opened with the wrong master key")
        } catch (e: StorageRecoveryDeferredException) {
            assertTrue(isStorageRecoveryDeferred(RuntimeException(e)))
            assertTrue(RuntimeException(e).isStorageRecoveryDeferred())
        }
        // Nothing was wiped: the right key still reads the value.
        assertEquals("secret-1", open(k1).getString("token", null))
    }
}
