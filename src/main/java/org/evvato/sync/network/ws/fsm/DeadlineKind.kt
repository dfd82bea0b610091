package org.evvato.sync.network.ws.fsm

/**
 * Identifies WHICH deadline fired.
 */
enum class DeadlineKind {
    /** Tunnel-wait deadline. */
    TUNNEL,
    /** Connect timeout. */
    CONNECT,
    /** Auth-ack timeout. */
    AUTH,
    /** Reconnect-backoff timer — the wait between consecutive failures. */
    RECONNECT,
    /**
     * Foreground-probe ping timeout.
     */
    PROBE,
}
