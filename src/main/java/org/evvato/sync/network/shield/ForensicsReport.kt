/*
 * Holds one serializable snapshot of network probe results and renders it as a single
 * pipe-separated status line, where the four required probes always appear and each nullable probe
 * adds a segment only when present.
 */
package org.evvato.sync.network.shield

import kotlinx.serialization.Serializable

/**
 * Forensics report combining the results of the individual network probes.
 * The optional probe results default to null when absent.
 */
@Serializable
data class ForensicsReport(
    val timestamp_ms: Long,
    val dns: DnsResult,
    val tcp_rst: TcpRstResult,
    val sni: SniResult,
    val byedpi_disc: ByeDpiDiscResult,
    val tls_fp: TlsFingerprintResult? = null,
    val ports: PortReachabilityResult? = null,
    val active_probing: ActiveProbingResult? = null,
) {
    fun summary(): String = buildString {
        append(if (dns.spoofed) "DNS:SPOOFED" else "DNS:clean").also { append(" | ") }
        append(if (tcp_rst.rst_injected) "RST:DETECTED" else "RST:none").also { append(" | ") }
        append("SNI:${sni.classification}").also { append(" | ") }
        // The total is winners plus losers, so 3 winners and 2 losers print as byedpi:3/5, and two
        // empty lists print byedpi:0/0.
        val total = byedpi_disc.winners.size + byedpi_disc.losers.size
        append("byedpi:${byedpi_disc.winners.size}/$total")
        tls_fp?.let { append(" | TLS-FP:${it.classification}") }
        ports?.let { append(" | ports:${it.reachable.size}/${it.reachable.size + it.blocked.size}") }
        active_probing?.let { append(" | ").also { s -> s.append(if (it.detected) "probe:DETECTED" else "probe:none") } }
    }
}
