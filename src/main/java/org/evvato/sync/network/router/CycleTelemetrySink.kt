package org.evvato.sync.network.router

/**
 * Bypass-cycle telemetry sink.
 */
interface CycleTelemetrySink {
    /** Record one method attempt within a cycle. */
    fun recordAttempt(
        method: TunnelMethod,
        stageReached: String,
        latencyMs: Long,
        outcome: String,
    )

    /** Submit one full-cycle event. */
    fun submitCycle(winningMethodId: String?, totalMs: Long, networkSlot: String)
}
