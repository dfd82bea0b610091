package org.evvato.sync.network.tunnel

/**
 * Snapshot of tunnel health: the active outbound, the set of alive outbounds
 * and per-outbound statistics.
 */
data class MetricsSnapshot(
    val timestampMs: Long,
    val activeOutbound: String?,
    val aliveSet: Set<String>,
    val perOutbound: Map<String, OutboundStats>,
)
