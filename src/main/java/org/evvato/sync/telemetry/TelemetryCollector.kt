package org.evvato.sync.telemetry

import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.telemetry.db.NetworkEventDao

/**
 * Queues events in the telemetry database and keeps the queue at most [MAX_QUEUED] rows long.
 */
@Singleton
class TelemetryCollector @Inject constructor(
    private val dao: NetworkEventDao,
) {
    suspend fun enqueue(event: NetworkEvent) {
        dao.insert(event)
        dao.trimToNewest(MAX_QUEUED)
    }

    companion object {
        const val MAX_QUEUED = 1_000
    }
}
