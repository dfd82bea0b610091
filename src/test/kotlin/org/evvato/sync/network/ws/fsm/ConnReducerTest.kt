package org.evvato.sync.network.ws.fsm

import org.evvato.sync.network.ws.FailureReason
import org.junit.Assert.assertEquals
import org.junit.Test

class ConnReducerTest {
    private object Sock : SocketRef

    private fun authenticating(): ConnState {
        var t = ConnReducer.reduce(ConnState.NoToken, ConnEvent.Connect(hasToken = true, nowMs = 0))
        t = ConnReducer.reduce(t.state, ConnEvent.TunnelReady(100))
        assertEquals(listOf(ConnEffect.OpenSocket, ConnEffect.ArmDeadline(DeadlineKind.CONNECT, 100, 10_000)), t.effects)
        t = ConnReducer.reduce(t.state, ConnEvent.SocketOpened(Sock, 200))
        assertEquals(listOf(ConnEffect.SendAuth(Sock), ConnEffect.ArmDeadline(DeadlineKind.AUTH, 200, 10_000)), t.effects)
        return t.state
    }

    @Test
    fun connectWithoutTokenStaysIdleAndWithTokenWaitsForTunnel() {
        assertEquals(ConnTransition(ConnState.NoToken), ConnReducer.reduce(ConnState.Stopped, ConnEvent.Connect(false, 5)))
        val t = ConnReducer.reduce(ConnState.Stopped, ConnEvent.Connect(true, 5))
        assertEquals(ConnState.WaitingTunnel(0, 5), t.state)
        assertEquals(listOf(ConnEffect.StartTunnelWait, ConnEffect.ArmDeadline(DeadlineKind.TUNNEL, 5, 120_000)), t.effects)
    }

    @Test
    fun losingTheTokenOrReconnectingDuringAuthCancelsTheHeldSocket() {
        assertEquals(listOf(ConnEffect.CancelSocket(Sock)), ConnReducer.reduce(authenticating(), ConnEvent.Connect(false, 300)).effects)
        val t = ConnReducer.reduce(authenticating(), ConnEvent.UserReconnect(300))
        assertEquals(ConnState.WaitingTunnel(0, 300), t.state)
        assertEquals(ConnEffect.CancelSocket(Sock), t.effects.first())
    }

    @Test
    fun authTimeoutCancelsSocketAndSchedulesReconnectBeforeDisconnect() {
        val t = ConnReducer.reduce(authenticating(), ConnEvent.Deadline(DeadlineKind.AUTH, 200, 10_200))
        assertEquals(ConnState.ReconnectScheduled(1, CloseCause.AuthTimeout, 10_200), t.state)
        assertEquals(
            listOf(ConnEffect.CancelSocket(Sock), ConnEffect.ScheduleReconnect(1, CloseCause.AuthTimeout), ConnEffect.EmitDisconnected),
            t.effects
        )
    }

    @Test
    fun staleDeadlineIsIgnored() {
        val state = authenticating()
        assertEquals(ConnTransition(state), ConnReducer.reduce(state, ConnEvent.Deadline(DeadlineKind.CONNECT, 100, 10_100)))
    }

    @Test
    fun livenessTimesOutOnlyAfterStrictlyMoreThanSixtySeconds() {
        val connected = ConnReducer.reduce(authenticating(), ConnEvent.AuthOk(1_000)).state
        assertEquals(ConnState.Connected(Sock, 1_000), connected)
        assertEquals(connected, ConnReducer.reduce(connected, ConnEvent.LivenessCheck(61_000)).state)
        val dead = ConnReducer.reduce(connected, ConnEvent.LivenessCheck(61_001))
        assertEquals(ConnState.ReconnectScheduled(0, CloseCause.PongTimeout, 61_001), dead.state)
        assertEquals(ConnEffect.CancelSocket(Sock), dead.effects.first())
    }

    @Test
    fun foregroundProbeArmsDeadlineOnFreshnessStampAndFiresWhenSilent() {
        val connected = ConnReducer.reduce(authenticating(), ConnEvent.AuthOk(1_000)).state
        val probe = ConnReducer.reduce(connected, ConnEvent.ForegroundProbe(2_000))
        assertEquals(listOf(ConnEffect.ProbePing(Sock), ConnEffect.ArmDeadline(DeadlineKind.PROBE, 1_000, 8_000)), probe.effects)
        val fired = ConnReducer.reduce(connected, ConnEvent.Deadline(DeadlineKind.PROBE, 1_000, 10_000))
        assertEquals(ConnState.ReconnectScheduled(0, CloseCause.PongTimeout, 10_000), fired.state)
    }

    @Test
    fun sessionStolenIsTerminalUntilReclaimed() {
        val connected = ConnReducer.reduce(authenticating(), ConnEvent.AuthOk(1_000)).state
        val stolen = ConnReducer.reduce(connected, ConnEvent.CloseObserved(Sock, CloseCause.ServerKickSessionStolen, 2_000))
        assertEquals(ConnTransition(ConnState.SessionStolen, listOf(ConnEffect.EmitSessionStolen)), stolen)
        assertEquals(ConnState.SessionStolen, ConnReducer.reduce(stolen.state, ConnEvent.Connect(true, 3_000)).state)
        assertEquals(ConnState.WaitingTunnel(0, 4_000), ConnReducer.reduce(stolen.state, ConnEvent.ReclaimSession(4_000)).state)
    }

    @Test
    fun connectTimeoutBacksOffAsHandshakeError() {
        val connecting = ConnReducer.reduce(ConnState.WaitingTunnel(2, 0), ConnEvent.TunnelReady(100)).state
        val t = ConnReducer.reduce(connecting, ConnEvent.Deadline(DeadlineKind.CONNECT, 100, 10_100))
        val cause = CloseCause.TransportFailure(FailureReason.HandshakeError)
        assertEquals(ConnState.ReconnectScheduled(3, cause, 10_100), t.state)
        assertEquals(FailureReason.HandshakeError, cause.failureReason)
    }
}
