package org.evvato.sync.network.telemetry

import android.util.Log
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.evvato.sync.data.local.TelemetryEventDao
import org.evvato.sync.data.local.TelemetryEventEntity
import org.evvato.sync.network.tunnel.MetricsSnapshot
import org.evvato.sync.network.tunnel.XrayMetricsClient
import org.evvato.sync.network.ws.WsManager

/**
 * Persists XrayMetricsClient snapshots to Room. A separate flusher sends
 * pending rows over the WS control channel every 60 seconds.
 *
 * Each row is sent with the fields: ts, outbound, event, alive, latency_ms,
 * throughput_kbps, error_class.
 *
 * Retention: after a non-empty flush, rows older than 7 days are pruned.
 */
@Singleton
class TelemetryReporter @Inject constructor(
    private val metricsClient: XrayMetricsClient,
    private val dao: TelemetryEventDao,
    private val wsManager: WsManager
) {
    private var collectorJob: Job? = null
    private var flushJob: Job? = null

    /**
     * Earlier jobs are cancelled first, so calling start again does not leave two collectors or
     * two flushers running on the same flow and DAO.
     */
    fun start(scope: CoroutineScope) {
        collectorJob?.cancel()
        flushJob?.cancel()

        collectorJob = scope.launch {
            metricsClient.snapshots.collect { snap ->
                // Wrap per-snapshot work so a single bad snapshot cannot tear
                // the whole collector coroutine down.
                try {
                    recordSnapshot(snap)
                } catch (ce: CancellationException) {
                    throw ce // respect structured-concurrency cancellation
                } catch (t: Throwable) {
                    Log.w(TAG, "recordSnapshot threw — dropping this snapshot", t)
                }
            }
        }

        flushJob = scope.launch {
            while (true) {
                // The delay comes before the flush, so the first flush happens 60 seconds after
                // start.
                delay(60_000)
                runCatching { flushOnce() }.onFailure {
                    Log.w(TAG, "flush failed: ${it.message}")
                }
            }
        }
    }

    /**
     * Clearing the fields after cancelling lets a later start begin without old jobs.
     */
    fun stop() {
        collectorJob?.cancel()
        flushJob?.cancel()
        collectorJob = null
        flushJob = null
    }

    suspend fun recordSnapshot(snap: MetricsSnapshot) {
        // Each outbound in the snapshot becomes its own row. An empty perOutbound map writes
        // nothing.
        for ((outbound, m) in snap.perOutbound) {
            dao.insert(TelemetryEventEntity(
                ts = snap.timestampMs,
                outbound = outbound,
                event = "probe_result",
                alive = m.alive,
                latencyMs = m.latencyMs,
                throughputKbps = null,
                errorClass = if (m.alive) null else "probe_dead"
            ))
        }
    }

    private suspend fun flushOnce() {
        // At most 50 rows leave per tick, so a backlog of 120 rows takes three ticks to drain.
        val batch = dao.pendingBatch(50)
        if (batch.isEmpty()) return

        val sentIds = mutableListOf<Long>()
        for (rec in batch) {
            val data = mapOf(
                "ts" to rec.ts,
                "outbound" to rec.outbound,
                "event" to rec.event,
                "alive" to rec.alive,
                "latency_ms" to rec.latencyMs,
                "throughput_kbps" to rec.throughputKbps,
                "error_class" to rec.errorClass
            )
            val ok = wsManager.send("telemetry_event", mapOf("data" to data))
            // A false send leaves the row pending for the next tick, and the loop still goes on to
            // later rows in the batch.
            if (ok) sentIds += rec.id
        }
        val nowMs = System.currentTimeMillis()
        if (sentIds.isNotEmpty()) {
            dao.markSent(sentIds, nowMs)
        } else {
            // Rows stay pending and are retried on the next tick; prune still runs.
            Log.w(TAG, "flush: none of ${batch.size} rows delivered (WS offline?) — retry next tick")
        }
        // Pruning runs even when no row was delivered, but only on ticks where the batch was
        // non-empty, because of the early return. The cutoff is 7 × 86,400,000 = 604,800,000 ms
        // before now.
        dao.pruneOld(nowMs - 7 * 86_400_000L)
    }

    companion object {
        private const val TAG = "TelemetryReporter"
    }
}
