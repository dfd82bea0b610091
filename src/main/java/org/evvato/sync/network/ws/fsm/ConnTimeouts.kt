package org.evvato.sync.network.ws.fsm

/**
 * Timeout constants for the connection state machine.
 */
object ConnTimeouts {
    /** How long a reconnect waits for the tunnel before opening the socket — two minutes. */
    const val TUNNEL_WAIT_MS = 120_000L

    /** Connect timeout — 10 s. */
    const val CONNECT_TIMEOUT_MS = 10_000L

    /** Auth-ack timeout — 10 s. */
    const val AUTH_TIMEOUT_MS = 10_000L

    /**
     * Periodic-pong silence threshold — 60 s.
     */
    const val PONG_TIMEOUT_MS = 60_000L

    /** Foreground app-switch probe timeout — 8 s. */
    const val FOREGROUND_PROBE_MS = 8_000L
}
