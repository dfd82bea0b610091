package org.evvato.sync.network.ws.fsm

import org.evvato.sync.network.ws.FailureReason

/**
 * Pure connection-lifecycle reducer: `(state, event)` → `(state', effects)`. No sockets,
 * timers, or Android objects here. Everything that touches the outside world is a
 * [ConnEffect] executed by the caller. This keeps the reconnect/rotation matrix
 * unit-testable without sockets or time.
 *
 * Contract:
 * - Stale delayed events (deadline whose `sinceMs` no longer matches the parked state,
 *   close for a socket that is no longer part of the live set, any event that arrives in
 *   a state where it is irrelevant) are no-ops. This makes a late timeout/close from a
 *   torn-down socket harmless.
 * - `ScheduleReconnect` always precedes `EmitDisconnected` in the emitted effects.
 */
internal object ConnReducer {

    fun reduce(state: ConnState, event: ConnEvent): ConnTransition = when (event) {
        is ConnEvent.Connect -> onConnect(state, event)
        is ConnEvent.UserReconnect -> onUserReconnect(state, event.nowMs)
        // Only a stolen session can be reclaimed.
        is ConnEvent.ReclaimSession -> when (state) {
            is ConnState.SessionStolen -> freshAttempt(attempt = 0, now = event.nowMs)
            else -> stay(state)
        }
        // Stop applies in every state, including SessionStolen. It closes each held socket with
        // code 1000 and emits no EmitDisconnected.
        ConnEvent.Stop -> ConnTransition(ConnState.Stopped, closeAll(state, "User disconnect"))
        is ConnEvent.TunnelReady -> onTunnelReady(state, event.nowMs)
        is ConnEvent.SocketOpened -> onSocketOpened(state, event.socket, event.nowMs)
        is ConnEvent.AuthOk -> onAuthOk(state, event.nowMs)
        is ConnEvent.InboundFrame -> onInboundFrame(state, event.nowMs)
        is ConnEvent.LivenessCheck -> onLivenessCheck(state, event.nowMs)
        is ConnEvent.ForegroundProbe -> onForegroundProbe(state, event.nowMs)
        is ConnEvent.CloseObserved -> onCloseObserved(state, event)
        is ConnEvent.Deadline -> onDeadline(state, event)
        is ConnEvent.NetworkOffline -> onNetworkOffline(state, event.nowMs)
        is ConnEvent.NetworkOnline -> when (state) {
            is ConnState.WaitingNetwork -> freshAttempt(attempt = 0, now = event.nowMs)
            // Without a parked WaitingNetwork there is no obligation attached to "online".
            else -> stay(state)
        }
        is ConnEvent.ProxyChanged -> onProxyChanged(state, event.nowMs)
        is ConnEvent.SessionStolen -> onSessionStolen(state)
        is ConnEvent.RotationStart -> onRotationStart(state)
        is ConnEvent.RotationSocketOpened -> onRotationSocketOpened(state, event.socket)
        is ConnEvent.RotationAuthOk -> onRotationAuthOk(state, event.nowMs)
        is ConnEvent.RotationFailed -> onRotationFailed(state)
        is ConnEvent.RotationOldClosed -> stay(state)
    }

    // ---------- connect / user ----------

    private fun onConnect(state: ConnState, event: ConnEvent.Connect): ConnTransition {
        // The token check comes before the state, so a missing token always yields NoToken,
        // whatever the current state, and any held socket is cancelled.
        if (!event.hasToken) return ConnTransition(
            ConnState.NoToken,
            state.allSockets().map { ConnEffect.CancelSocket(it) }
        )
        return when (state) {
            // Only idle or parked states start an attempt, and always from attempt 0, so any
            // pending backoff count is dropped.
            ConnState.NoToken, ConnState.Stopped, is ConnState.ReconnectScheduled, is ConnState.WaitingNetwork ->
                freshAttempt(attempt = 0, now = event.nowMs)
            is ConnState.WaitingTunnel, is ConnState.Connecting,
            is ConnState.Authenticating, is ConnState.Connected, is ConnState.Rotating ->
                stay(state) // already connecting/connected — duplicate connect ignored
            ConnState.SessionStolen -> stay(state) // terminal; only an explicit reclaim can resume
        }
    }

    /** User-initiated reconnect: restart a pending attempt from zero; a live link is kept. */
    private fun onUserReconnect(state: ConnState, now: Long): ConnTransition = when (state) {
        is ConnState.Connected, is ConnState.Rotating -> stay(state) // already live
        is ConnState.WaitingTunnel, is ConnState.Connecting, is ConnState.Authenticating,
        is ConnState.ReconnectScheduled, is ConnState.WaitingNetwork ->
            restartFresh(now, state.allSockets().map { ConnEffect.CancelSocket(it) })
        // Without a token, after a stop or after a stolen session there is nothing to retry.
        // Connect or ReclaimSession is required instead.
        ConnState.NoToken, ConnState.Stopped, ConnState.SessionStolen -> stay(state)
    }

    /** Start a connection attempt: wait for the tunnel, then open the socket. */
    private fun freshAttempt(attempt: Int, now: Long) = ConnTransition(
        ConnState.WaitingTunnel(attempt, now),
        listOf(
            ConnEffect.StartTunnelWait,
            ConnEffect.ArmDeadline(DeadlineKind.TUNNEL, now, ConnTimeouts.TUNNEL_WAIT_MS)
        )
    )

    // ---------- bootstrap ----------

    private fun onTunnelReady(state: ConnState, now: Long): ConnTransition = when (state) {
        is ConnState.WaitingTunnel -> ConnTransition(
            ConnState.Connecting(attempt = state.attempt, sinceMs = now),
            listOf(
                ConnEffect.OpenSocket,
                ConnEffect.ArmDeadline(DeadlineKind.CONNECT, now, ConnTimeouts.CONNECT_TIMEOUT_MS)
            )
        )
        else -> stay(state) // tunnel became ready outside an attempt: nothing to start
    }

    /**
     * An open in any state but Connecting is cancelled, even while Connected, so a late callback
     * never replaces the live socket.
     */
    private fun onSocketOpened(state: ConnState, socket: SocketRef, now: Long): ConnTransition = when (state) {
        is ConnState.Connecting -> ConnTransition(
            ConnState.Authenticating(attempt = state.attempt, socket = socket, sinceMs = now),
            listOf(
                ConnEffect.SendAuth(socket),
                ConnEffect.ArmDeadline(DeadlineKind.AUTH, now, ConnTimeouts.AUTH_TIMEOUT_MS)
            )
        )
        // A superseded/stale open (socket callback from an orphaned attempt): kill the orphan.
        else -> ConnTransition(state, listOf(ConnEffect.CancelSocket(socket)))
    }

    /**
     * Connected starts its freshness stamp at the auth time. Keepalive starts only once auth
     * succeeds.
     */
    private fun onAuthOk(state: ConnState, now: Long): ConnTransition = when (state) {
        is ConnState.Authenticating -> ConnTransition(
            ConnState.Connected(socket = state.socket, lastInboundMs = now),
            listOf(ConnEffect.StartKeepalive)
        )
        // Stale auth result: ignore.
        else -> stay(state)
    }

    // ---------- liveness ----------

    private fun onInboundFrame(state: ConnState, now: Long): ConnTransition = when (state) {
        is ConnState.Connected -> stay(state.copy(lastInboundMs = now))
        // During an overlap inbound traffic still refreshes the freshness stamp.
        is ConnState.Rotating -> stay(state.copy(lastInboundMs = now))
        else -> stay(state)
    }

    /**
     * The link counts as dead only after strictly more than 60000 ms of silence. With
     * lastInboundMs 1000, now 61000 stays and 61001 reconnects with attempt 0.
     */
    private fun onLivenessCheck(state: ConnState, now: Long): ConnTransition = when (state) {
        is ConnState.Connected ->
            if (now - state.lastInboundMs > ConnTimeouts.PONG_TIMEOUT_MS) {
                // Covers a half-open socket that never delivers a close: force the teardown
                // and back off like any other dead link.
                scheduleReconnect(
                    attempt = 0, cause = CloseCause.PongTimeout, now = now,
                    extra = listOf(ConnEffect.CancelSocket(state.socket))
                )
            } else stay(state)
        else -> stay(state)
    }

    /**
     * Only Connected is probed. A probe armed while lastInboundMs is unchanged reuses the same
     * stamp, so it is matched just like the earlier one.
     */
    private fun onForegroundProbe(state: ConnState, now: Long): ConnTransition = when (state) {
        is ConnState.Connected -> ConnTransition(
            state,
            listOf(
                ConnEffect.ProbePing(state.socket),
                // The deadline keys on the *current* freshness stamp: if anything arrives
                // before it fires, lastInboundMs moved and the probe is stale.
                ConnEffect.ArmDeadline(
                    DeadlineKind.PROBE, sinceMs = state.lastInboundMs, delayMs = ConnTimeouts.FOREGROUND_PROBE_MS
                )
            )
        )
        // Probing is only meaningful on a plain connected socket.
        else -> stay(state)
    }

    // ---------- deadlines ----------

    private fun onDeadline(state: ConnState, event: ConnEvent.Deadline): ConnTransition {
        // The when covers every DeadlineKind, so adding a kind fails to compile until both this
        // check and the dispatch below handle it.
        val fresh = when (event.kind) {
            DeadlineKind.TUNNEL ->
                state is ConnState.WaitingTunnel && state.sinceMs == event.forSinceMs
            DeadlineKind.CONNECT ->
                state is ConnState.Connecting && state.sinceMs == event.forSinceMs
            DeadlineKind.AUTH ->
                state is ConnState.Authenticating && state.sinceMs == event.forSinceMs
            DeadlineKind.RECONNECT ->
                state is ConnState.ReconnectScheduled && state.sinceMs == event.forSinceMs
            // The probe stamp is the lastInboundMs value at arming time, so any inbound frame
            // before the 8000 ms delay runs out makes this deadline stale.
            DeadlineKind.PROBE ->
                state is ConnState.Connected && state.lastInboundMs == event.forSinceMs
        }
        // Every deadline carries the stamp of the state that armed it, so a timer only acts if
        // nothing has moved since. For example, CONNECT is armed at 5000 and the socket opens at
        // 5200, so the state becomes Authenticating. When the CONNECT deadline then fires with
        // forSinceMs 5000, it finds no Connecting state with that stamp and does nothing.
        if (!fresh) return stay(state) // progress already happened — timer is stale

        // Each cast below is guaranteed by the matching branch of the freshness check above, which
        // already proved the state type for that kind.
        return when (event.kind) {
            DeadlineKind.TUNNEL -> {
                // TUNNEL timeouts hold no socket, so nothing needs cancelling.
                val w = state as ConnState.WaitingTunnel
                scheduleReconnect(attempt = w.attempt + 1, cause = CloseCause.TunnelTimeout, now = event.nowMs)
            }
            DeadlineKind.CONNECT -> {
                // A connect timeout is reported as a HandshakeError transport failure so it backs
                // off like one.
                val c = state as ConnState.Connecting
                scheduleReconnect(
                    attempt = c.attempt + 1,
                    cause = CloseCause.TransportFailure(FailureReason.HandshakeError),
                    now = event.nowMs
                )
            }
            DeadlineKind.AUTH -> {
                val a = state as ConnState.Authenticating
                scheduleReconnect(
                    attempt = a.attempt + 1, cause = CloseCause.AuthTimeout, now = event.nowMs,
                    extra = listOf(ConnEffect.CancelSocket(a.socket)) // kill the auth-less socket
                )
            }
            DeadlineKind.RECONNECT -> {
                val r = state as ConnState.ReconnectScheduled
                // The count is carried over, not reset, so successive TUNNEL, CONNECT and AUTH
                // timeouts keep raising the attempt passed to ScheduleReconnect.
                freshAttempt(attempt = r.attempt, now = event.nowMs) // keep the attempt counter
            }
            DeadlineKind.PROBE -> {
                val c = state as ConnState.Connected
                scheduleReconnect(
                    attempt = 0, cause = CloseCause.PongTimeout, now = event.nowMs,
                    extra = listOf(ConnEffect.CancelSocket(c.socket))
                )
            }
        }
    }

    // ---------- closes ----------

    private fun onCloseObserved(state: ConnState, event: ConnEvent.CloseObserved): ConnTransition {
        // Rotation closes are matched by socket identity before the live-set check, because a
        // rotation can hold an old socket, a new one, or only the old one.
        if (state is ConnState.Rotating) return onRotatingClose(state, event)

        // A close that names no socket is never treated as stale and always falls through to the
        // cause handling.
        if (event.socket != null && event.socket !in state.allSockets()) {
            return stay(state) // close from a socket already out of the live set: stale
        }

        // Normal, terminal and stolen causes apply in any non-rotating state that passed the check
        // above, even one holding no socket.
        return when (event.cause) {
            CloseCause.NormalClose, is CloseCause.ServerRejectTerminal ->
                // A normal or terminal close ends the session: stop and surface the disconnect.
                ConnTransition(ConnState.Stopped, listOf(ConnEffect.EmitDisconnected))
            CloseCause.ServerKickSessionStolen ->
                ConnTransition(ConnState.SessionStolen, listOf(ConnEffect.EmitSessionStolen))
            else -> when (state) {
                is ConnState.Connected ->
                    // Whatever killed a formerly healthy link is a fresh failure: reset the
                    // backoff series rather than escalating it.
                    scheduleReconnect(attempt = 0, cause = event.cause, now = event.nowMs)
                is ConnState.Authenticating ->
                    scheduleReconnect(attempt = state.attempt + 1, cause = event.cause, now = event.nowMs)
                is ConnState.Connecting ->
                    scheduleReconnect(attempt = state.attempt + 1, cause = event.cause, now = event.nowMs)
                // Irrelevant in every other state: ignore.
                else -> stay(state)
            }
        }
    }

    /**
     * The match uses equality, so a close with a null socket while newSocket is still null takes
     * the first branch and falls back to the old link.
     */
    private fun onRotatingClose(state: ConnState.Rotating, event: ConnEvent.CloseObserved): ConnTransition =
        when (event.socket) {
            // The new socket died: fall back to the old, still-authed link.
            state.newSocket -> ConnTransition(
                ConnState.Connected(socket = state.oldSocket, lastInboundMs = event.nowMs),
                listOf(ConnEffect.StartKeepalive)
            )
            // The old socket died mid-overlap: drop the new socket and reconnect from scratch.
            state.oldSocket -> scheduleReconnect(
                attempt = 0, cause = event.cause, now = event.nowMs,
                extra = listOfNotNull(state.newSocket?.let { ConnEffect.CancelSocket(it) })
            )
            else -> stay(state) // a socket from outside this rotation: stale
        }

    // ---------- environment ----------

    private fun onNetworkOffline(state: ConnState, now: Long): ConnTransition = when (state) {
        is ConnState.Connected, is ConnState.Rotating, is ConnState.Connecting,
        is ConnState.Authenticating, is ConnState.WaitingTunnel, is ConnState.ReconnectScheduled ->
            ConnTransition(
                ConnState.WaitingNetwork(now),
                // Tear down every socket, wait for connectivity and surface the disconnect.
                state.allSockets().map { ConnEffect.CancelSocket(it) } +
                    ConnEffect.AwaitNetworkOnline + ConnEffect.EmitDisconnected
            )
        is ConnState.WaitingNetwork ->
            stay(state) // already offline-waiting: do not re-arm the observer or duplicate
        // Nothing to keep alive without a token or after a terminal stop: ignore.
        ConnState.NoToken, ConnState.Stopped, ConnState.SessionStolen -> stay(state)
    }

    /**
     * Only a Connected socket gets a graceful 1000 close. Half-built or overlapping sockets are
     * cancelled. Parked and idle states ignore a proxy change.
     */
    private fun onProxyChanged(state: ConnState, now: Long): ConnTransition = when (state) {
        is ConnState.Connected -> restartFresh(
            now,
            listOf(ConnEffect.CloseSocket(state.socket, 1000, "Proxy changed"))
        )
        is ConnState.Connecting, is ConnState.Authenticating, is ConnState.Rotating ->
            restartFresh(now, state.allSockets().map { ConnEffect.CancelSocket(it) })
        else -> stay(state)
    }

    /**
     * Tear the given sockets down, re-acquire the tunnel and start a fresh attempt from zero.
     */
    private fun restartFresh(now: Long, teardown: List<ConnEffect>): ConnTransition = ConnTransition(
        ConnState.WaitingTunnel(attempt = 0, sinceMs = now),
        teardown + ConnEffect.StartTunnelWait +
            ConnEffect.ArmDeadline(DeadlineKind.TUNNEL, now, ConnTimeouts.TUNNEL_WAIT_MS)
    )

    // ---------- rotation ----------

    private fun onRotationStart(state: ConnState): ConnTransition = when (state) {
        is ConnState.Connected -> ConnTransition(
            ConnState.Rotating(
                oldSocket = state.socket, newSocket = null,
                phase = RotationPhase.OVERLAP_CONNECTING,
                lastInboundMs = state.lastInboundMs // same link: freshness carries over
            ),
            listOf(
                ConnEffect.StartRotationOverlap,
                // Keepalive must keep running over whichever socket survives the overlap.
                ConnEffect.StartKeepalive
            )
        )
        // Rotation only starts from a live connection.
        else -> stay(state)
    }

    /**
     * Only the first rotation socket is adopted. Its auth is sent right away, while the phase
     * stays OVERLAP_CONNECTING.
     */
    private fun onRotationSocketOpened(state: ConnState, socket: SocketRef): ConnTransition = when (state) {
        is ConnState.Rotating ->
            if (state.newSocket == null) {
                ConnTransition(
                    state.copy(newSocket = socket),
                    listOf(ConnEffect.SendRotationAuth(socket))
                )
            } else {
                // A later open is cancelled so the overlap never holds more than two sockets.
                ConnTransition(state, listOf(ConnEffect.CancelSocket(socket))) // second open: orphan
            }
        // A rotation open signal outside an overlap is stale: kill the orphan socket.
        else -> ConnTransition(state, listOf(ConnEffect.CancelSocket(socket)))
    }

    /**
     * The new socket becomes the single link only once its auth succeeds. Until then the old
     * socket carries traffic.
     */
    private fun onRotationAuthOk(state: ConnState, now: Long): ConnTransition = when (state) {
        is ConnState.Rotating ->
            if (state.newSocket != null) {
                // The old socket is closed gracefully with 1000 rather than cancelled, and
                // freshness restarts at now because this is a new link.
                ConnTransition(
                    ConnState.Connected(socket = state.newSocket, lastInboundMs = now),
                    listOf(
                        ConnEffect.CloseSocket(state.oldSocket, 1000, "rotation"),
                        // Idempotent: already running if the overlap started keepalive
                        ConnEffect.StartKeepalive
                    )
                )
            } else {
                // An auth result with no newSocket cannot be tied to any socket, so the overlap is
                // left as is.
                stay(state) // no rotation socket yet: stale
            }
        // Outside an overlap a rotation auth result is stale.
        else -> stay(state)
    }

    /** Overlap aborted: drop the new socket, keep the old stream. */
    private fun onRotationFailed(state: ConnState): ConnTransition = when (state) {
        is ConnState.Rotating -> ConnTransition(
            ConnState.Connected(socket = state.oldSocket, lastInboundMs = state.lastInboundMs),
            listOfNotNull(state.newSocket?.let { ConnEffect.CancelSocket(it) }) +
                ConnEffect.StartKeepalive // idempotent
        )
        else -> stay(state)
    }

    /**
     * A stolen signal during rotation is ignored. From live or connecting states every held socket
     * is cancelled before EmitSessionStolen.
     */
    private fun onSessionStolen(state: ConnState): ConnTransition = when (state) {
        is ConnState.Rotating -> ConnTransition(state) // ignored during an overlap
        is ConnState.Connected, is ConnState.Authenticating, is ConnState.Connecting ->
            ConnTransition(
                ConnState.SessionStolen,
                state.allSockets().map { ConnEffect.CancelSocket(it) } + ConnEffect.EmitSessionStolen
            )
        // Outside a live link the signal is stale: ignore.
        else -> stay(state)
    }

    // ---------- helpers ----------

    private fun stay(state: ConnState) = ConnTransition(state)

    /**
     * Park for the backoff: `ScheduleReconnect` strictly before `EmitDisconnected`.
     */
    private fun scheduleReconnect(
        attempt: Int,
        cause: CloseCause,
        now: Long,
        extra: List<ConnEffect> = emptyList()
    ) = ConnTransition(
        ConnState.ReconnectScheduled(attempt = attempt, cause = cause, sinceMs = now),
        extra + ConnEffect.ScheduleReconnect(attempt = attempt, cause = cause) +
            ConnEffect.EmitDisconnected
    )

    /**
     * Every socket uses close code 1000 and the same reason string.
     */
    private fun closeAll(state: ConnState, reason: String): List<ConnEffect> =
        state.allSockets().map { ConnEffect.CloseSocket(it, 1000, reason) }
}

/** Every transport the state currently holds (0–2; the rotation overlap owns two). */
internal fun ConnState.allSockets(): List<SocketRef> = when (this) {
    is ConnState.Authenticating -> listOf(socket)
    is ConnState.Connected -> listOf(socket)
    is ConnState.Rotating -> listOfNotNull(oldSocket, newSocket)
    else -> emptyList()
}
