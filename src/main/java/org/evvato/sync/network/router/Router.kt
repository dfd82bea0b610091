package org.evvato.sync.network.router

import android.util.Log
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first

/**
 * Smart-router orchestrator. Composes [Detector] + [BypassSelector]
 * + [TunnelActivator] + [LastGoodStore] into one always-on pipeline:
 *
 *   detector.signature  ──┐
 *   networkSlotSource.slots ─┼─→ selector.select → activator.activate
 *   vpnSource.active ───────┘                        │
 *                                                    ▼
 *                                       on success → lastGoodStore.set
 *
 * While a VPN is active, router decisions are suspended.
 *
 * In observation mode, on each (signature, slot) cycle the Router:
 *   1. Runs the BypassSelector to compute the ranked ladder.
 *   2. Compares the top pick with the currently-live TunnelSelector method and
 *      logs the diff under tag `RouterDivergence`.
 *   3. **Does NOT call `activator.activate`** — the live `TunnelSelector`
 *      retains control of the tunnel.
 */
@Singleton
class Router @Inject constructor(
    private val detector: Detector,
    private val selector: BypassSelector,
    private val activator: TunnelActivator,
    private val networkSlotSource: NetworkSlotSource,
    private val vpnSource: VpnSource,
    private val lastGoodStore: LastGoodStore,
    private val tunnelSelector: TunnelSelector,
    @Named("tunnelSelector.ioDispatcher") private val ioDispatcher: CoroutineDispatcher,
) {

    /**
     * **Observation-only mode.** When true, Router runs the selector, logs the
     * top pick, and compares it to live [TunnelSelector] state — but does NOT
     * call `activator.activate`.
     */
    @Volatile
    var observationMode: Boolean = true

    /**
     * Active transport of the *currently-running* tunnel, if any. Mirrors the
     * activator's state.
     */
    val workingTransport: StateFlow<WorkingTransport> = activator.workingTransport

    /** Latest fabric signature observed by the inner detector. */
    val signature: StateFlow<Signature> = detector.signature

    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    private var observerJob: Job? = null

    @Volatile
    private var started: Boolean = false

    /**
     * Start the detector + begin consuming `(signature, slot, vpn)` events.
     * Repeated calls while started are no-ops.
     */
    fun start() {
        // The check and set are not atomic: two threads calling start() together can both pass and
        // launch two observers.
        if (started) return
        started = true
        detector.start()
        observerJob = scope.launch {
            // Debounce the slot stream so a transient slot flap does not immediately
            // re-route to a foreign last-good. `distinctUntilChanged()` collapses
            // back-to-back same-slot emissions.
            val stableSlots = networkSlotSource.slots
                .debounce(SLOT_DEBOUNCE_MS)
                .distinctUntilChanged()

            // combine waits until each of the three sources has emitted once, so no cycle runs
            // before a signature, a slot and a VPN state are all known.
            detector.signature.combine(stableSlots) { sig, slot -> sig to slot }
                .combine(vpnSource.active) { (sig, slot), vpnActive -> Triple(sig, slot, vpnActive) }
                .distinctUntilChangedBy { (sig, slot, vpnActive) ->
                    // Ignore pure timestamp drift on the Signature itself.
                    Triple(sig.copy(producedAtMs = 0L), slot, vpnActive)
                }
                .collectLatest { (sig, slot, vpnActive) ->
                    if (vpnActive) {
                        Log.i(TAG, "VPN active → suspending router decisions, ensuring activator idle")
                        // The activator is only stopped in active mode; in observation mode the
                        // Router never started it, so there is nothing of its own to stop.
                        if (!observationMode) {
                            activator.stop()
                        }
                        return@collectLatest
                    }
                    // A pinned method is the last one that worked on this slot; null when the slot
                    // has no stored entry.
                    val pinned = lastGoodStore.get(slot)?.first
                    val ranked = selector.select(sig, slot, pinned, filteredCatalog())
                    Log.i(
                        TAG,
                        "decision: slot=$slot vpn=$vpnActive sig=$sig ranked=${ranked.ordered.size} (${ranked.rationale})",
                    )
                    logDecisionDivergence(slot, ranked)
                    if (observationMode) {
                        Log.i(TAG, "observation-mode: skipping activator.activate (ranked=${ranked.ordered.size})")
                        return@collectLatest
                    }
                    activator.activate(ranked)
                    // Read right after activate returns, so only a transport that came up from
                    // this ranking is recorded as last-good for the slot. Failures to persist are
                    // swallowed and do not end the collector.
                    activator.workingTransport.value.let { wt ->
                        if (wt.isActive && wt.method != null) {
                            runCatching { lastGoodStore.set(slot, wt.method.id) }
                        }
                    }
                }
        }
        Log.i(TAG, "Router started (observationMode=$observationMode)")
    }

    /**
     * Run one detect→select→(activate?) cycle on demand. Skips the
     * combine+distinctUntilChanged filter so back-to-back calls always run.
     * Returns the resulting [WorkingTransport] (which will be the same value
     * it was before the call if [observationMode] is true).
     */
    suspend fun runCycleNow(): WorkingTransport {
        val sig = detector.probeNow()
        // Takes the current slot without the debounce applied in start(), so an on-demand cycle
        // can act on a slot that is still flapping.
        val slot = networkSlotSource.slots.first()
        val pinned = lastGoodStore.get(slot)?.first
        val ranked = selector.select(sig, slot, pinned, filteredCatalog())
        if (observationMode) {
            Log.i(TAG, "runCycleNow: observation-mode → no activate (ranked=${ranked.ordered.size})")
            return activator.workingTransport.value
        }
        activator.activate(ranked)
        return activator.workingTransport.value
    }

    /** Stop observing + stop the active transport. Idempotent. */
    @Throws(InterruptedException::class)
    fun stop() {
        // Returns early when not started, so repeated calls are no-ops.
        if (!started) return
        started = false
        observerJob?.cancel()
        observerJob = null
        detector.stop()
        // Synchronous w.r.t. the caller: the suspend `activator.stop()` drains
        // to completion before the scope's remaining children are cancelled.
        runBlocking(ioDispatcher) {
            withContext(NonCancellable) {
                runCatching { activator.stop() }
            }
        }
        // Only the children are cancelled, so the scope stays usable and a later start() can
        // launch the observer coroutine again.
        scope.coroutineContext.cancelChildren()
        Log.i(TAG, "Router stopped")
    }

    /** Candidate methods handed to the selector on each cycle. */
    private fun filteredCatalog(): List<TunnelMethod> = routerCandidateCatalog()

    /**
     * Observation-mode helper. Reads the live [TunnelSelector] state
     * and the just-computed Router top pick; logs a structured
     * `divergence: slot=X live=Y router=Z match=bool` line under tag
     * `RouterDivergence`. Filter logcat on that tag to spot mismatches
     * across cycles.
     */
    private fun logDecisionDivergence(slot: String, ranked: RankedMethods) {
        val liveState = tunnelSelector.state.value
        val live = (liveState as? TunnelSelectorState.Active)?.method
        val routerTop = ranked.ordered.firstOrNull()
        // When no tunnel is active, the state's class name is logged in place of a method, e.g.
        // "none(Idle)".
        val liveDesc = if (live != null) "${live.id}/T${live.tier}/${live.transport}"
            else "none(${liveState::class.simpleName})"
        val routerDesc = if (routerTop != null) "${routerTop.id}/T${routerTop.tier}/${routerTop.transport}"
            else "none"
        // match is false whenever either side is missing, including when both are missing, so
        // "none/none" counts as a divergence.
        val match = live != null && routerTop != null && live.id == routerTop.id
        Log.i(DIVERGENCE_TAG, "divergence: slot=$slot live=$liveDesc router=$routerDesc match=$match")
    }

    companion object {
        private const val TAG = "Router"
        private const val DIVERGENCE_TAG = "RouterDivergence"
        // DPI-flap defense: a slot must be stable for this long before a re-route.
        private const val SLOT_DEBOUNCE_MS = 3_000L

        /** All catalogue tiers flattened into a single candidate list. */
        fun routerCandidateCatalog(): List<TunnelMethod> = MethodCatalog.tiers().flatten()
    }
}
