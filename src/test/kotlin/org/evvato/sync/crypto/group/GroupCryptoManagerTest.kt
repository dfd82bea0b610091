package org.evvato.sync.crypto.group

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.evvato.sync.data.local.SyncDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupCryptoManagerTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), SyncDatabase::class.java).build()
    private val keyStore = GroupKeyStore(db.signalDao())
    private val crypto = GroupCryptoManager(keyStore)

    @After
    fun close() = db.close()

    @Test
    fun messagesUnderTheStoredAndTheRotatedKeyBothDecrypt() = runBlocking {
        keyStore.storeKey("g1", crypto.generateGroupKey())
        val beforeRotation = crypto.encrypt("g1", "old key")
        keyStore.storeKey("g1", crypto.generateGroupKey())
        val afterRotation = crypto.encrypt("g1", "new key")
        assertEquals("new key", crypto.decrypt("g1", afterRotation))
        assertEquals("old key", crypto.decrypt("g1", beforeRotation))
    }
}
