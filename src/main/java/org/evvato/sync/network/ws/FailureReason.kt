package org.evvato.sync.network.ws

/**
 * Reason for last WebSocket disconnection.
 * Used to modulate reconnection strategy.
 */
enum class FailureReason(val backoffMultiplier: Double) {
    /** DNS, connect, timeout and other I/O failures */
    NetworkError(0.5),

    /** SSL/TLS handshake failure */
    HandshakeError(1.0),

    /** 503/502/504 or rate limit — server-side load, back off heavily */
    ServerOverload(3.0),

    /** Authentication did not complete in time */
    AuthTimeout(1.0),

    /** Connection looks alive but no data flows; needs extra backoff */
    TunnelWedged(3.0),

    /** Unclassified exception */
    Unknown(1.0)
}
