/*
 * Defines the closed set of inputs a connection state machine consumes: network changes, connect
 * and reconnect requests, socket and auth results, deadlines, closes, and a rotation group with
 * its own socket-opened, auth, failure and old-closed events. Because the interface is sealed, a
 * when over these events can be exhaustive.
 */
package org.evvato.sync.network.ws.fsm

/** All events the FSM can consume. Every event except [Stop] carries a `nowMs` timestamp. */
internal sealed interface ConnEvent {
    data class NetworkOnline(val nowMs: Long) : ConnEvent
    data class NetworkOffline(val nowMs: Long) : ConnEvent
    data class Connect(val hasToken: Boolean, val nowMs: Long) : ConnEvent
    data class SocketOpened(val socket: SocketRef, val nowMs: Long) : ConnEvent
    data class ReclaimSession(val nowMs: Long) : ConnEvent
    data class UserReconnect(val nowMs: Long) : ConnEvent
    data class InboundFrame(val nowMs: Long) : ConnEvent
    data class AuthOk(val nowMs: Long) : ConnEvent
    /**
     * Besides nowMs, this event carries a DeadlineKind and a second timestamp, forSinceMs.
     */
    data class Deadline(val kind: DeadlineKind, val forSinceMs: Long, val nowMs: Long) : ConnEvent
    /** A socket close was observed; [socket] may be null. */
    data class CloseObserved(val socket: SocketRef?, val cause: CloseCause, val nowMs: Long) : ConnEvent
    data class SessionStolen(val nowMs: Long) : ConnEvent
    data class LivenessCheck(val nowMs: Long) : ConnEvent
    data class ProxyChanged(val nowMs: Long) : ConnEvent
    data class ForegroundProbe(val nowMs: Long) : ConnEvent
    data class TunnelReady(val nowMs: Long) : ConnEvent
    data class RotationStart(val nowMs: Long) : ConnEvent
    /**
     * This event holds its own SocketRef, separate from SocketOpened.
     */
    data class RotationSocketOpened(val socket: SocketRef, val nowMs: Long) : ConnEvent
    data class RotationAuthOk(val nowMs: Long) : ConnEvent
    data class RotationFailed(val nowMs: Long) : ConnEvent
    data class RotationOldClosed(val nowMs: Long) : ConnEvent
    /**
     * As a data object, Stop has a single instance, which compares equal to itself and prints as
     * its name.
     */
    data object Stop : ConnEvent
}
