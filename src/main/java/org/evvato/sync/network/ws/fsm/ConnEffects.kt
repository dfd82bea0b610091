/*
 * Declares one handler for each ConnEffect variant, with that variant's fields as its parameters,
 * so a driver can turn each requested effect into a matching call. Several handlers also take a
 * CoroutineScope from the caller for the work they start.
 */
package org.evvato.sync.network.ws.fsm

import kotlinx.coroutines.CoroutineScope

/**
 * Executes the [ConnEffect]s requested by the connection state machine.
 */
interface ConnEffects {

    fun openSocket(scope: CoroutineScope)

    fun sendAuth(socket: SocketRef)

    fun sendRotationAuth(socket: SocketRef)

    /**
     * The deadline falls due delayMs after sinceMs; for example, sinceMs 1000 and delayMs 500 give
     * 1500.
     */
    fun armDeadline(
        scope: CoroutineScope,
        kind: DeadlineKind,
        sinceMs: Long,
        delayMs: Long,
    )

    fun scheduleWatchdog(delayMs: Long)

    fun startKeepalive(scope: CoroutineScope)

    fun probePing(socket: SocketRef)

    fun closeSocket(
        socket: SocketRef,
        code: Int,
        reason: String,
    )

    /**
     * Takes no code or reason because, unlike closeSocket, it drops the socket without a clean
     * close.
     */
    fun cancelSocket(socket: SocketRef)

    fun scheduleReconnect(
        scope: CoroutineScope,
        attempt: Int,
        cause: CloseCause,
    )

    fun awaitNetworkOnline(scope: CoroutineScope)

    fun startTunnelWait(scope: CoroutineScope)

    fun startRotationOverlap(scope: CoroutineScope)

    fun emitDisconnected()

    fun emitSessionStolen()
}
