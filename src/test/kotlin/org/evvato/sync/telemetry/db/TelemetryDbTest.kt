package org.evvato.sync.telemetry.db

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.evvato.sync.telemetry.NetworkEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryDbTest {
    @Test
    fun queuedEventsAreTrimmedToTheNewest() = runBlocking {
        val db = TelemetryDb.create(ApplicationProvider.getApplicationContext())
        val dao = db.networkEventDao()
        // Built as CallManager records a call event.
        dao.insert(NetworkEvent(eventType = "call", outcome = "old", createdAt = 1))
        dao.insert(NetworkEvent(eventType = "call", outcome = "new", createdAt = 2))
        dao.trimToNewest(1)
        assertEquals(listOf("new"), dao.pickBatch(10).map { it.outcome })
        db.close()
    }
}
