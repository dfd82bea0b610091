package org.evvato.sync.network.router

import android.util.Log
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Real implementation. Maintains two tunnel-engine slots:
 *  - Slot A: [xrayEngine] (REALITY_DIRECT + VLESS_WSS_CF).
 *  - Slot B: [byeDpiEngine] (LOCAL_BYEDPI).
 *  - "DIRECT" is the absence of either engine.
 *
 * Methods in `ranked.ordered` that share an engine are run **sequentially**
 * inside one task (highest-score-first); they only "race" against methods
 * on the other engine.
 */
@Singleton
class TunnelActivatorImpl @Inject constructor(
    @Named("tunnelEngine.xray") private val xrayEngine: TunnelEngineApi,
    @Named("tunnelEngine.byedpi") private val byeDpiEngine: TunnelEngineApi,
    private val wsProbe: WsProbe,
    private val clock: Clock,
    @Named("tunnelSelector.ioDispatcher")
    private val ioDispatcher: CoroutineDispatcher
) : TunnelActivator {

    /**
     * The transport starts as idle, meaning no method has been tried yet. This is distinct from
     * direct, which means a probe without an engine succeeded or the ranking was empty.
     */
    private val _workingTransport = MutableStateFlow(WorkingTransport.Idle)
    override val workingTransport: StateFlow<WorkingTransport> = _workingTransport.asStateFlow()

    /**
     * Serializes concurrent activate/stop calls so two engines are
     * never spun up at once and [workingTransport] stays consistent.
     */
    private val activationMutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    companion object {
        private const val TAG = "TunnelActivator"

        /**
         * How long we wait for an engine to bring its SOCKS port up
         * after `activate()` is called. If no port shows up inside
         * this window, the method is treated as an activation failure.
         */
        private const val ENGINE_READY_MS = 4_000L

        /**
         * Budget for the WS-upgrade handshake.
         */
        private const val WS_HANDSHAKE_TIMEOUT_MS = 6_000L

        /**
         * Maximum total time spent in the initial top-3 race
         * before we declare defeat and switch to sequential
         * fallback.
         */
        private const val RACE_WINDOW_MS = 15_000L
    }

    override suspend fun activate(ranked: RankedMethods) {
        activationMutex.withLock {
            // Both engines are stopped before anything starts, so a method left running by an
            // earlier activate never overlaps with a new race or fallback.
            stopAllEnginesNonCancellable()

            if (ranked.isEmpty) {
                Log.i(TAG, "activate: ranked empty → Direct (no engine)")
                _workingTransport.value = WorkingTransport.Direct
                return
            }

            // Example: with five ranked methods, the first three race and the last two form the
            // tail. With two methods, the tail is empty.
            val top3 = ranked.ordered.take(TunnelActivator.RACE_DEPTH)
            val tail = ranked.ordered.drop(TunnelActivator.RACE_DEPTH)

            Log.i(
                TAG,
                "activate: racing ${top3.size} methods: " +
                    "${top3.joinToString { it.id }}; tail=${tail.size}"
            )

            val winner = raceWithinWindow(top3)

            // Race failed? Try the tail sequentially, one at a
            // time, stopping the engine immediately after each
            // failure so we never hold two slots.
            val finalWinner = winner ?: run {
                // With no tail, a failed race goes straight to the all-failed branch without
                // another round of engine stops.
                if (tail.isEmpty()) {
                    null
                } else {
                    Log.i(
                        TAG,
                        "activate: top-3 all failed, sequential fallback " +
                            "through ${tail.size} methods"
                    )
                    sequentialFallback(tail)
                }
            }

            if (finalWinner != null) {
                // A winner with no port, or one whose transport is DIRECT, is published as direct.
                // Only an engine-backed winner with a bound SOCKS port becomes active.
                val resolved = if (finalWinner.socksPort != null &&
                    finalWinner.method.transport != Transport.DIRECT
                ) {
                    WorkingTransport.active(finalWinner.method, finalWinner.socksPort)
                } else {
                    WorkingTransport.Direct
                }
                _workingTransport.value = resolved
                Log.i(
                    TAG,
                    "activate: WIN id=${finalWinner.method.id} " +
                        "port=${finalWinner.socksPort} → $resolved"
                )
            } else {
                Log.w(
                    TAG,
                    "activate: all ${ranked.ordered.size} methods failed " +
                        "(top-${top3.size} race + tail-${tail.size} sequential)"
                )
                // Engines are stopped again because a failed race or fallback path may leave an
                // engine in an unknown state. The transport then returns to idle rather than
                // direct.
                stopAllEnginesNonCancellable()
                _workingTransport.value = WorkingTransport.Idle
            }
        }
    }

    override suspend fun stop() {
        // stop() takes the same mutex as activate(), so it waits for any race in progress to
        // finish before shutting the engines down.
        activationMutex.withLock {
            Log.i(TAG, "stop: shutting down both engines")
            stopAllEnginesNonCancellable()
            _workingTransport.value = WorkingTransport.Idle
        }
    }

    /**
     * One winner shape — the (method, socksPort) pair a winning slot
     * reports back; socksPort is null for DIRECT.
     */
    private data class RaceWinner(
        val method: TunnelMethod,
        val socksPort: Int?
    )

    /**
     * Run [topN] in a 2-engine race with per-engine sequential logic.
     *
     * Each engine slot gets its own coroutine that walks its methods
     * in score order: start one, wait for engine SOCKS, probe WS; on
     * success publish to winnerSignal, on failure stop + try the next
     * method on that same engine.
     *
     * The two slots race only against each other (Xray vs ByeDPI),
     * never within either slot.
     *
     * DIRECT is a virtual third slot that just probes WS once.
     */
    private suspend fun raceWithinWindow(topN: List<TunnelMethod>): RaceWinner? {
        /**
         * Only the first three methods reach this point. They are split by engine, and only the
         * first DIRECT method is kept; any other DIRECT entries in the top three are not tried.
         */
        val xrayFamily = topN.filter { it.transport.isXrayFamily() }
        val byedpi = topN.filter { it.transport == Transport.LOCAL_BYEDPI }
        val direct = topN.firstOrNull { it.transport == Transport.DIRECT }

        // CompletableDeferred keeps the FIRST successful engine as the
        // race winner; the other engine sees the flag is set and stops
        // immediately on its next iteration boundary.
        val winnerSignal = CompletableDeferred<RaceWinner>()

        /**
         * coroutineScope returns only after all three async children have completed or been
         * cancelled, so no slot outlives this call.
         */
        return coroutineScope {
            val xrayJob = async {
                if (xrayFamily.isEmpty()) return@async null
                runSequentialOnEngine(
                    methods = xrayFamily,
                    engine = xrayEngine,
                    engineName = "xray",
                    winnerSignal = winnerSignal
                )
            }
            val byedpiJob = async {
                if (byedpi.isEmpty()) return@async null
                runSequentialOnEngine(
                    methods = byedpi,
                    engine = byeDpiEngine,
                    engineName = "byedpi",
                    winnerSignal = winnerSignal
                )
            }
            val directJob = async {
                if (direct == null) return@async null
                runDirect(direct, winnerSignal)
            }

            // A null winner means no slot completed winnerSignal within 15 s, or every slot
            // finished without one. The 5 s wait after it only lets the losing slots finish
            // cleanup; it never changes which winner is returned.
            val allDone = async { awaitAll(xrayJob, byedpiJob, directJob) }
            val winner = withTimeoutOrNull(RACE_WINDOW_MS) {
                select<RaceWinner?> {
                    winnerSignal.onAwait { it }
                    allDone.onAwait { null }
                }
            }

            // If winnerSignal wasn't completed by timeout, the jobs
            // are still running — cancel them and stop both engines.
            if (winner == null) {
                Log.w(
                    TAG,
                    "raceWithinWindow: budget elapsed without winner, tearing down"
                )
                xrayJob.cancel()
                byedpiJob.cancel()
                directJob.cancel()
                allDone.cancel()
                withContext(NonCancellable) {
                    runCatching { xrayEngine.stop() }
                    runCatching { byeDpiEngine.stop() }
                }
                return@coroutineScope null
            }

            // Give the others a tiny grace window to clean up
            // their own engines/probes before we declare winner.
            withTimeoutOrNull(5_000) { allDone.await() }

            // Winner found. Make sure the engine that didn't win is
            // stopped; the losing slot normally already stopped it.
            cleanupLosers(winner)
            winner
        }
    }

    /**
     * Walk [methods] in order on a single engine. Returns the first
     * method whose engine boots and whose WS handshake succeeds. Stops
     * and frees the engine on any failure before the next method.
     * Aborts when [winnerSignal] is already set (means the other engine
     * already won and we should clean ourselves up).
     */
    private suspend fun runSequentialOnEngine(
        methods: List<TunnelMethod>,
        engine: TunnelEngineApi,
        engineName: String,
        winnerSignal: CompletableDeferred<RaceWinner>
    ): RaceWinner? {
        var engineActive = false
        return try {
            for (method in methods) {
                // The win flag is checked only between methods. A method already in progress keeps
                // running until its own activate, port wait and probe finish or fail.
                if (winnerSignal.isCompleted) {
                    Log.d(TAG, "$engineName: bailing — another engine already won")
                    return null
                }
                try {
                    Log.d(TAG, "$engineName: trying ${method.id}")
                    // This is set before activate() so that if activate() or the port wait is
                    // cancelled part-way, the finally block still stops a half-started engine.
                    engineActive = true
                    engine.activate(method)
                    val port = withTimeoutOrNull(ENGINE_READY_MS) {
                        sequentialFallbackPort(engine)
                    }
                    if (port == null) {
                        Log.w(TAG, "$engineName: ${method.id} engine never bound socks port — stopping before next method")
                        // NonCancellable lets stop() finish even when this coroutine is being
                        // cancelled. Otherwise the next method could start on an engine that is
                        // still bound.
                        withContext(NonCancellable) { engine.stop() }
                        engineActive = false
                        continue
                    }
                    val ok = wsProbe.handshake(port, WS_HANDSHAKE_TIMEOUT_MS)
                    if (!ok) {
                        Log.w(TAG, "$engineName: ${method.id} ws handshake failed on port $port — stopping before next method")
                        withContext(NonCancellable) { engine.stop() }
                        engineActive = false
                        continue
                    }
                    val winner = RaceWinner(method, port)
                    // complete() returns true only for the first caller. A slot that finishes
                    // second gets false, even when its own method worked, and must tear its engine
                    // down.
                    val won = winnerSignal.complete(winner)
                    if (won) {
                        Log.i(TAG, "$engineName: ${method.id} WINS on port $port")
                        // The winning engine stays up; keep the cleanup below from stopping it.
                        engineActive = false
                        return winner
                    } else {
                        // Other engine beat us to it just now. Stop
                        // ourselves so cleanup is deterministic and
                        // bail.
                        Log.d(TAG, "$engineName: ${method.id} succeeded but lost race; stopping engine")
                        withContext(NonCancellable) { engine.stop() }
                        engineActive = false
                        return null
                    }
                } catch (t: CancellationException) {
                    // Cancellation is rethrown so the generic Exception handler below cannot
                    // swallow it and leave the slot looping after the race was cancelled. The
                    // finally block then stops the engine if needed.
                    throw t
                } catch (t: Exception) {
                    Log.w(TAG, "$engineName: ${method.id} crashed: ${t.message}")
                    withContext(NonCancellable) { engine.stop() }
                    engineActive = false
                    // Fall through to the next iteration so the
                    // slot can try again with a different method.
                }
            }
            null
        } finally {
            // Defensive: if we exit the loop without engineActive=false
            // (could happen on a thrown CancellationException from
            // the trailing branch), make sure the engine is dead.
            if (engineActive) {
                withContext(NonCancellable) {
                    runCatching { engine.stop() }
                        .onFailure { Log.w(TAG, "$engineName: cleanup stop failed: ${it.message}") }
                }
            }
        }
    }

    /**
     * DIRECT path: no engine to boot, just one WS probe without a
     * SOCKS port.
     */
    private suspend fun runDirect(
        method: TunnelMethod,
        winnerSignal: CompletableDeferred<RaceWinner>
    ): RaceWinner? {
        // If an engine slot has already won, DIRECT skips its probe entirely.
        if (winnerSignal.isCompleted) return null

        return try {
            // A null port makes the probe run without any SOCKS proxy.
            val ok = wsProbe.handshake(null, WS_HANDSHAKE_TIMEOUT_MS)
            if (!ok) {
                Log.w(TAG, "direct: ws handshake failed")
                return null
            }
            val winner = RaceWinner(method, null)
            if (winnerSignal.complete(winner)) {
                Log.i(TAG, "direct: WINS")
                winner
            } else {
                null
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            Log.w(TAG, "direct: crashed: ${t.message}")
            null
        }
    }

    /**
     * Once a winner is chosen, make sure no engine other than the
     * winner's is still running.
     */
    private suspend fun cleanupLosers(winner: RaceWinner) {
        // Best-effort:
        //   - Xray-family winner: stop ByeDPI.
        //   - ByeDPI winner: stop Xray.
        //   - DIRECT winner: stop both.
        // Use NonCancellable so cleanup happens even if the parent
        // coroutine is in the middle of cancellation.
        withContext(NonCancellable) {
            if (winner.method.transport.isXrayFamily()) {
                runCatching { byeDpiEngine.stop() }
            } else if (winner.method.transport == Transport.LOCAL_BYEDPI) {
                runCatching { xrayEngine.stop() }
            } else {
                runCatching { xrayEngine.stop() }
                runCatching { byeDpiEngine.stop() }
            }
        }
    }

    /**
     * Activation failed for the top-3; stop both engines, then walk the
     * [tail] one method at a time. DIRECT methods only probe WS without
     * a SOCKS port.
     */
    private suspend fun sequentialFallback(tail: List<TunnelMethod>): RaceWinner? {
        // Both slots are cleared first, so each tail method starts with no engine still holding a
        // port from the race.
        stopAllEnginesNonCancellable()
        for (method in tail) {
            val engine = when {
                method.transport.isXrayFamily() -> xrayEngine
                method.transport == Transport.LOCAL_BYEDPI -> byeDpiEngine
                else -> null
            }
            try {
                if (engine != null) {
                    Log.d(TAG, "sequential fallback: trying ${method.id} via ${method.transport}")
                    engine.activate(method)
                    val port = withTimeoutOrNull(ENGINE_READY_MS) {
                        sequentialFallbackPort(engine)
                    }
                    if (port == null) {
                        Log.w(TAG, "sequential fallback: ${method.id} no socks port; stop+continue")
                        withContext(NonCancellable) { engine.stop() }
                        continue
                    }
                    val ok = wsProbe.handshake(port, WS_HANDSHAKE_TIMEOUT_MS)
                    if (ok) {
                        Log.i(TAG, "sequential fallback: ${method.id} WINS on port $port")
                        // The engine is left running here because it carries the winning tunnel.
                        return RaceWinner(method, port)
                    }
                    Log.w(TAG, "sequential fallback: ${method.id} ws handshake failed; stop+continue")
                    withContext(NonCancellable) { engine.stop() }
                } else {
                    // A DIRECT tail method has no engine, so a failed probe needs no stop. The
                    // loop simply moves on.
                    val ok = wsProbe.handshake(null, WS_HANDSHAKE_TIMEOUT_MS)
                    if (ok) {
                        Log.i(TAG, "sequential fallback: DIRECT WINS ${method.id}")
                        return RaceWinner(method, null)
                    }
                }
            } catch (e: CancellationException) {
                // The engine for the current method is stopped before cancellation propagates, so
                // a cancelled fallback never leaves a slot running.
                engine?.let { withContext(NonCancellable) { it.stop() } }
                throw e
            } catch (t: Exception) {
                Log.w(TAG, "sequential fallback: ${method.id} crashed: ${t.message}")
                // After a crash, the engine is stopped and the loop continues with the next tail
                // method.
                engine?.let { withContext(NonCancellable) { it.stop() } }
            }
        }
        return null
    }

    /**
     * Each stop() is wrapped in runCatching, so one engine failing to stop does not keep the other
     * from stopping, and the failure is never rethrown.
     */
    private suspend fun stopAllEnginesNonCancellable() {
        withContext(NonCancellable) {
            runCatching { xrayEngine.stop() }
            runCatching { byeDpiEngine.stop() }
        }
    }

    /**
     * REALITY_DIRECT and VLESS_WSS_CF both run on the Xray engine slot, so methods of either
     * transport never race each other.
     */
    private fun Transport.isXrayFamily(): Boolean =
        this == Transport.REALITY_DIRECT || this == Transport.VLESS_WSS_CF
}
