/*
 * Collects per-method tunnel attempts during a bypass cycle and, on submitCycle, clears them and
 * appends a one-line outcome summary to a bounded queue. recordAttempt adds to the attempt list,
 * and getRecentCycleOutcomes returns a snapshot of the queue. The attempts list doubles as the
 * single lock for both collections, so queue reads and writes are serialized with attempt
 * recording.
 */
package org.evvato.sync.network.router

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Bypass-cycle telemetry sink that collects per-method attempts and keeps
 * the last [RECENT_OUTCOMES_CAP] cycle outcomes in a ring buffer.
 */
@Singleton
class CycleTelemetryReporter @Inject constructor(
    @ApplicationContext private val context: Context,
) : CycleTelemetrySink {

    private val attempts = mutableListOf<MethodAttempt>()
    /**
     * Guarded by the monitor of attempts, not its own.
     */
    private val recentOutcomes = ArrayDeque<String>(RECENT_OUTCOMES_CAP)

    /** Last [RECENT_OUTCOMES_CAP] cycle outcomes, newest last. */
    fun getRecentCycleOutcomes(): List<String> = synchronized(attempts) {
        // Copies under the lock, so callers get a snapshot that later submits don't change.
        recentOutcomes.toList()
    }

    override fun recordAttempt(
        method: TunnelMethod,
        stageReached: String,
        latencyMs: Long,
        outcome: String,
    ) {
        synchronized(attempts) {
            attempts.add(
                MethodAttempt(
                    methodId = method.id,
                    zone = method.zone,
                    stageReached = stageReached,
                    latencyMs = latencyMs,
                    outcome = outcome,
                ),
            )
        }
    }

    override fun submitCycle(winningMethodId: String?, totalMs: Long, networkSlot: String) {
        synchronized(attempts) {
            attempts.clear()
        }
        // Record the cycle outcome into the ring buffer.
        val summary = "${winningMethodId ?: "NO_METHOD_WORKS"} ${if (winningMethodId != null) "OK" else "FAIL"} in ${totalMs}ms"
        // With a null winner and totalMs 1200, the summary reads "NO_METHOD_WORKS FAIL in 1200ms".
        synchronized(attempts) {
            // With a cap of 5, the sixth submit evicts the oldest entry first, keeping the size at
            // 5.
            if (recentOutcomes.size >= RECENT_OUTCOMES_CAP) {
                recentOutcomes.removeFirst()
            }
            recentOutcomes.addLast(summary)
        }
    }

    /** Single per-method event collected by [recordAttempt]. */
    data class MethodAttempt(
        val methodId: String,
        val zone: MethodZone,
        val stageReached: String,
        val latencyMs: Long,
        val outcome: String,
    )

    companion object {
        private const val RECENT_OUTCOMES_CAP = 5
    }
}
