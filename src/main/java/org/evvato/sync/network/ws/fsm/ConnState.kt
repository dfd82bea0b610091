package org.evvato.sync.network.ws.fsm

/**
 * A sealed, immutable snapshot of the connection lifecycle. Each variant carries
 * just the fields relevant to that phase, so readers never have to null-check
 * fields that "don't apply to this state" — by construction they do.
 */
sealed interface ConnState {

    /** No token is available to connect with. */
    data object NoToken : ConnState

    /** Waiting for the local tunnel to come up. */
    data class WaitingTunnel(val attempt: Int, val sinceMs: Long) : ConnState

    /** A connection attempt is in flight. */
    data class Connecting(val attempt: Int, val sinceMs: Long) : ConnState

    /** Socket open; waiting for authentication to complete. */
    data class Authenticating(val attempt: Int, val socket: SocketRef, val sinceMs: Long) : ConnState

    /** Authenticated and idle. [lastInboundMs] is the time of the last
     *  inbound traffic. */
    data class Connected(val socket: SocketRef, val lastInboundMs: Long) : ConnState

    /** Socket rotation in progress. [newSocket] is null until the
     *  replacement socket exists. */
    data class Rotating(
        val oldSocket: SocketRef,
        val newSocket: SocketRef?,
        val phase: RotationPhase,
        val lastInboundMs: Long,
    ) : ConnState

    /** Waiting for network connectivity. */
    data class WaitingNetwork(val sinceMs: Long) : ConnState

    /** The session was taken over by another device. */
    data object SessionStolen : ConnState

    /** The connection loop is stopped. */
    data object Stopped : ConnState

    /** A reconnect is pending after the connection closed with [cause]. */
    data class ReconnectScheduled(
        val attempt: Int,
        val cause: CloseCause,
        val sinceMs: Long,
    ) : ConnState

    /** True only in [Connected]; a [Rotating] state does not count. */
    val isConnected: Boolean get() = this is Connected
}
