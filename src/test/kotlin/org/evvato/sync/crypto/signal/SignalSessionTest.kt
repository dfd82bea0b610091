package org.evvato.sync.crypto.signal

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.repository.AuthRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalSessionTest {

    /** One device: its own preferences files and its own database. */
    private inner class Device(name: String) {
        val context: Context = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
            override fun getSharedPreferences(file: String, mode: Int): SharedPreferences =
                super.getSharedPreferences("${name}_$file", mode)
        }
        val db = Room.inMemoryDatabaseBuilder(context, SyncDatabase::class.java).allowMainThreadQueries().build()
        val auth = AuthRepository(context)
        val keys = runBlocking { KeyGenerator(auth, db.signalDao()).generateRegistrationKeys() }
        val signal = SignalManager(
            SignalProtocolStoreImpl(
                db.signalDao(), auth,
                IdentityCompromiseHandler(context, db.contactDao(), db.groupDao(), db.messageDao()),
            ),
        )

        fun bundle() = SignalManager.ServerPreKeyBundle(
            keys.identityKey, keys.signedPreKey, keys.signedPreKeyId, keys.signedPreKeySignature,
            keys.preKeys.first().keyId, keys.preKeys.first().publicKey, keys.registrationId,
        )
    }

    private val alice by lazy { Device("alice") }
    private val bob by lazy { Device("bob") }

    @After
    fun close() {
        alice.db.close()
        bob.db.close()
    }

    @Test
    fun sessionFromPreKeyBundleCarriesMessagesBothWays() {
        alice.signal.initSession("bob", bob.bundle())
        val first = alice.signal.encrypt("bob", "hello bob")
        assertEquals("hello bob", bob.signal.decrypt("alice", first))
        val reply = bob.signal.encrypt("alice", "hi alice")
        assertEquals("hi alice", alice.signal.decrypt("bob", reply))
    }
}
