package org.evvato.sync.network.ws.fsm

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred

/**
 * Real-time connection state machine. Owns `ConnState`, the input-event queue, the per-state
 * coroutine-scope bookkeeping and the `process(event)` dispatcher. [ConnReducer] is the pure
 * transition function; this class applies its results.
 *
 * ### Single-writer event queue
 *
 * Producers call [emit] from any thread; it enqueues onto [inbox] without suspending. A single
 * loop ([start], launched in [scope]) walks the channel and calls [process] for each event, one
 * event at a time. [step] runs [process] directly, bypassing the inbox.
 *
 * ### Effect failure isolation
 *
 * Every effect is dispatched inside its own try/catch, so one throwing effect does not stop the
 * rest of the effect list. Cancellation and deferred storage-recovery failures still propagate.
 *
 * ### Per-state coroutine scope
 *
 * Each state's effects run inside [stateScope], a child of [scope]. When the scope key changes,
 * the previous scope is cancelled and a fresh one is created; transitions that keep the same key
 * keep the scope alive.
 *
 * ### Inbox capacity
 *
 * The inbox is unbounded, so `trySend` only fails once the channel is closed.
 */
class ConnStateMachine(
    private val effects: ConnEffects,
    private val scope: CoroutineScope,
) {
    private companion object { const val TAG = "ConnStateMachine" }

    /**
     * Starts in NoToken, which is why the derived connected and sessionStolen flows also start
     * false.
     */
    private val _state = MutableStateFlow<ConnState>(ConnState.NoToken)
    val state: StateFlow<ConnState> = _state.asStateFlow()

    /** True while the state is [ConnState.Connected]. */
    val connected: StateFlow<Boolean> =
        state.map { it is ConnState.Connected }.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = false,
        )

    /** True while the state is [ConnState.SessionStolen]. */
    val sessionStolen: StateFlow<Boolean> =
        state.map { it is ConnState.SessionStolen }.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = false,
        )

    /**
     * The inbox is unbounded, so emit never suspends or drops an event for lack of room. Only
     * close() makes trySend fail.
     */
    private val inbox = Channel<ConnEvent>(Channel.UNLIMITED)

    // Created at construction; replaced on state-key change. Always a SupervisorJob child of
    // `scope`, so cancelling one state's scope never tears down the parent.
    private var stateScope: CoroutineScope = newChildScope()

    /**
     * Launches the single-writer event loop in [scope]. Call once.
     */
    fun start() {
        // Runs until the inbox is closed or scope is cancelled, and handles events strictly in
        // arrival order.
        scope.launch {
            for (event in inbox) {
                // Per-event safety net: an exception thrown by `process` outside an effect
                // dispatch must not kill the loop. The event is not re-queued, to avoid a
                // poison loop.
                try {
                    process(event)
                } catch (ce: kotlinx.coroutines.CancellationException) {
                    // Cancellation must propagate so that cancelling scope also stops this loop.
                    throw ce
                } catch (t: Throwable) {
                    // Rethrowing here ends the loop coroutine, and any later events stay in the
                    // inbox unprocessed.
                    if (t.isStorageRecoveryDeferred()) throw t
                    Log.e(TAG, "process() threw for $event — surviving, machine stays alive", t)
                }
            }
        }
    }

    /** Enqueue an event. Non-suspending — `trySend` on an unbounded channel returns
     *  synchronously. */
    internal fun emit(event: ConnEvent) {
        // Can only fail if the channel is closed; the event is then dropped, intentionally.
        inbox.trySend(event)
    }

    /**
     * Runs one transition synchronously, skipping the inbox, and returns the resulting state.
     * The live path goes through [emit].
     */
    internal fun step(event: ConnEvent): ConnState {
        // Runs on the caller's thread. Effects that launched work into the state scope may still
        // be running when this returns.
        process(event)
        return _state.value
    }

    /**
     * The single dispatch point: cancel and respawn the per-state scope iff the scope key
     * changes, advance state, then run the transition's effects.
     */
    private fun process(event: ConnEvent) {
        val old = _state.value
        val (next, fx) = ConnReducer.reduce(old, event)
        // The scope is swapped BEFORE mutating `_state`, so the effects below run in the fresh
        // scope.
        val newKey = scopeKey(next)
        // Connected(A) to Rotating(oldSocket = A) keeps key A, so scope-bound work such as
        // keepalive survives the rotation. Connected(A) to Connected(B) cancels that work.
        if (newKey != scopeKey(old)) {
            // Stops every coroutine that the previous state's effects launched into its scope.
            stateScope.cancel()
            stateScope = newChildScope()
        }
        // Set before the effects run, so any effect that reads state sees the new value.
        _state.value = next
        runEffects(fx)
    }

    /**
     * Dispatches each effect in order. Failures per-effect are isolated — one throwing effect
     * does not kill the rest of the list. CancellationException still propagates.
     *
     * Captures [stateScope] once so all effects in this list see the same scope.
     */
    private fun runEffects(fx: List<ConnEffect>) {
        val st = stateScope
        for (e in fx) {
            try {
                dispatch(e, st)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                if (t.isStorageRecoveryDeferred()) throw t
                Log.e(TAG, "effect $e threw — skipping just this effect, others still run", t)
            }
        }
    }

    /**
     * Only effects that receive st are cancelled on a scope-key change. Socket calls,
     * ScheduleWatchdog and the Emit effects get no state scope, so they can outlive it.
     */
    private fun dispatch(e: ConnEffect, st: CoroutineScope) {
        when (e) {
            ConnEffect.OpenSocket -> effects.openSocket(st)
            is ConnEffect.CancelSocket -> effects.cancelSocket(e.socket)
            ConnEffect.StartTunnelWait -> effects.startTunnelWait(st)
            is ConnEffect.ArmDeadline -> effects.armDeadline(st, e.kind, e.sinceMs, e.delayMs)
            is ConnEffect.ScheduleReconnect -> effects.scheduleReconnect(st, e.attempt, e.cause)
            is ConnEffect.ScheduleWatchdog -> effects.scheduleWatchdog(e.delayMs)
            is ConnEffect.SendAuth -> effects.sendAuth(e.socket)
            is ConnEffect.ProbePing -> effects.probePing(e.socket)
            ConnEffect.StartKeepalive -> effects.startKeepalive(st)
            ConnEffect.StartRotationOverlap -> effects.startRotationOverlap(st)
            is ConnEffect.SendRotationAuth -> effects.sendRotationAuth(e.socket)
            is ConnEffect.CloseSocket -> effects.closeSocket(e.socket, e.code, e.reason)
            ConnEffect.AwaitNetworkOnline -> effects.awaitNetworkOnline(st)
            ConnEffect.EmitDisconnected -> effects.emitDisconnected()
            ConnEffect.EmitSessionStolen -> effects.emitSessionStolen()
        }
    }

    /**
     * Scope key for cancellation dedup. Connected and Rotating key on their socket; every other
     * state keys on itself (by equality), so an equal state keeps the scope alive.
     */
    private fun scopeKey(s: ConnState): Any = when (s) {
        is ConnState.Connected -> s.socket
        is ConnState.Rotating -> s.oldSocket
        else -> s
    }

    /**
     * If scope's context has no Job, the SupervisorJob is a root and is not cancelled with scope.
     * Otherwise cancelling scope cancels every state scope.
     */
    private fun newChildScope(): CoroutineScope =
        // Child of a SupervisorJob so cancelling one state's scope never tears down the parent
        // (and therefore never the loop).
        CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
}
