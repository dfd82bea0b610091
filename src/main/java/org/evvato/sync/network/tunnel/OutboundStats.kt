package org.evvato.sync.network.tunnel

/** Per-outbound traffic and health snapshot. Latency may be null. */
data class OutboundStats(
    val uplinkBytes: Long,
    val downlinkBytes: Long,
    val latencyMs: Long?,
    val alive: Boolean,
)
