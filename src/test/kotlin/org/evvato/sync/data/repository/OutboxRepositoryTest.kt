package org.evvato.sync.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.local.entity.OutboxEntity
import org.evvato.sync.data.local.entity.OutboxStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, SyncDatabase::class.java).build()
    private val outbox = OutboxRepository(db.outboxDao(), context)

    @After
    fun close() = db.close()

    private fun row(clientMsgId: String, createdAt: Long) =
        OutboxEntity(id = "row-$clientMsgId", targetId = "bob", targetType = "CONTACT",
            encryptedBlob = "blob", clientMsgId = clientMsgId, createdAt = createdAt)

    @Test
    fun queuedRowIsDueThenRetriedLaterThenDeleted() = runBlocking {
        outbox.enqueue(row("m1", createdAt = 1_000))
        val due = outbox.pendingDirectForRetry(now = 1_000).single()
        // The worker keys every update by the row's clientMsgId.
        outbox.bumpRetry(due.clientMsgId, OutboxStatus.PENDING_RELAY, nextRetry = 5_000)
        assertTrue(outbox.pendingDirectForRetry(now = 10_000).isEmpty())
        assertTrue(outbox.pendingRelayForRetry(now = 4_999).isEmpty())
        val relay = outbox.pendingRelayForRetry(now = 5_000).single()
        assertEquals(1, relay.attempts)
        outbox.deleteById(relay.clientMsgId)
        assertNull(outbox.getById("m1"))
    }

    @Test
    fun deadLetteredRowIsDueAgainAfterManualReset() = runBlocking {
        outbox.enqueue(row("m2", createdAt = 1_000))
        outbox.markDeadLetter("m2", "test")
        assertTrue(outbox.pendingDirectForRetry(now = Long.MAX_VALUE).isEmpty())
        assertTrue(outbox.resetForRetry("m2"))
        assertEquals("m2", outbox.pendingDirectForRetry(now = Long.MAX_VALUE).single().clientMsgId)
    }
}
