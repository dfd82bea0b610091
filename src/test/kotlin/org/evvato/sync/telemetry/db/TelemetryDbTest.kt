package org.evvato.sync.telemetry.db

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.evvato.sync.telemetry.InstallIdProvider
import org.evvato.sync.telemetry.NetworkEvent
import org.evvato.sync.telemetry.TelemetryCollector
import org.evvato.sync.telemetry.TelemetryNetworkObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    @Test
    fun recordedEventLandsStampedWithTheInstallId() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val db = TelemetryDb.create(context)
        val dao = db.networkEventDao()
        TelemetryNetworkObserver(TelemetryCollector(dao), InstallIdProvider(context))
            .record(NetworkEvent(eventType = "ws_connect", outcome = "ok"))
        var rows = dao.pickBatch(10)
        for (i in 0 until 50) { if (rows.isNotEmpty()) break; Thread.sleep(20); rows = dao.pickBatch(10) }
        assertEquals("ok", rows.single().outcome)
        assertTrue(rows.single().installId.isNotEmpty())
        db.close()
    }
}
