package org.evvato.sync.network.router

/**
 * Active-state check that a SOCKS5 proxy can carry WebSocket sync traffic.
 */
interface WsProbe {
    /**
     * Returns true iff a WebSocket handshake succeeded over [socksPort]
     * within [timeoutMs].
     */
    suspend fun handshake(socksPort: Int?, timeoutMs: Long): Boolean
}
