package org.evvato.sync.network.ws.fsm

/**
 * Actions the connection state machine asks its driver (the runtime that owns the sockets, timers
 * and network callbacks) to perform.
 */
sealed interface ConnEffect {
    /** Open a new WebSocket to the server. */
    data object OpenSocket : ConnEffect

    /** Send the auth message on [socket]. */
    data class SendAuth(val socket: SocketRef) : ConnEffect

    /** Send the rotation-flow auth message over [socket]. */
    data class SendRotationAuth(val socket: SocketRef) : ConnEffect

    /** Arm a one-shot deadline of [kind], due [delayMs] after [sinceMs]. */
    data class ArmDeadline(val kind: DeadlineKind, val sinceMs: Long, val delayMs: Long) : ConnEffect

    /** Schedule the live-socket watchdog after [delayMs]. */
    data class ScheduleWatchdog(val delayMs: Long) : ConnEffect

    /** Start the keepalive pinger. */
    data object StartKeepalive : ConnEffect

    /** Send a ping on [socket]. */
    data class ProbePing(val socket: SocketRef) : ConnEffect

    /** Close [socket] cleanly with [code] and [reason]. */
    data class CloseSocket(val socket: SocketRef, val code: Int, val reason: String) : ConnEffect

    /** Cancel [socket] without a clean close. */
    data class CancelSocket(val socket: SocketRef) : ConnEffect

    /** Schedule the next dial attempt after a close with [cause]. */
    data class ScheduleReconnect(val attempt: Int, val cause: CloseCause) : ConnEffect

    /** Wait until the network reports online. */
    data object AwaitNetworkOnline : ConnEffect

    /** Wait for a tunnel to become usable. */
    data object StartTunnelWait : ConnEffect

    /** Start the rotation overlap phase. */
    data object StartRotationOverlap : ConnEffect

    /** Report that the connection was lost. */
    data object EmitDisconnected : ConnEffect

    /** Report that the session was taken over. */
    data object EmitSessionStolen : ConnEffect
}
