package org.evvato.sync.network.router

import android.util.Log
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlin.io.bufferedReader
import kotlin.io.readText
import kotlin.io.use
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.evvato.sync.BuildConfig
import org.evvato.sync.core.resilientHandler
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.util.LogRedact

@Singleton
class TunnelSelector @Inject constructor(
    @Named(QUALIFIER_XRAY) private val xrayEngine: TunnelEngineApi,
    @Named(QUALIFIER_BYEDPI) private val byeDpiEngine: TunnelEngineApi,
    private val vpnSource: VpnSource,
    private val wsProbe: WsProbe,
    private val freezeProbe: FreezeProbe,
    private val clock: Clock,
    private val networkSlots: NetworkSlotSource,
    private val lastGoodStore: LastGoodStore,
    private val telemetry: CycleTelemetrySink,
    @Named(QUALIFIER_IO_DISPATCHER) private val ioDispatcher: CoroutineDispatcher,
    // Optional parent for the selector's scope; null gives an isolated scope.
    @Named(QUALIFIER_SELECTOR_PARENT) private val parentJob: Job? = null,
) {
    companion object {
        private const val TAG = "TunnelSelector"

        private const val FREEZE_GATE_TIMEOUT_MS = 9_000L
        const val QUALIFIER_XRAY = "tunnelEngine.xray"
        const val QUALIFIER_BYEDPI = "tunnelEngine.byedpi"
        const val QUALIFIER_SELECTOR_PARENT = "tunnelSelector.parentJob"
        const val QUALIFIER_IO_DISPATCHER = "tunnelSelector.ioDispatcher"

        private const val NETWORK_SLOT_DEBOUNCE_MS = 3_000L
        private const val STICKY_DEBOUNCE_MS = 10_000L
        private const val BROKEN_DEBOUNCE_MS = 2_000L
        private const val UPGRADE_COOLDOWN_MS = 30_000L
        private const val ALL_EXHAUSTED_BACKOFF_MS = 60_000L
        private const val LAST_GOOD_TTL_MS = 24L * 60 * 60 * 1_000L
        private const val FREEZE_VOTE_MAJORITY = 2
        private const val FREEZE_VOTE_OF = 3
    }

    /**
     * SupervisorJob keeps one failing child, such as a selection loop, from cancelling the
     * observers. resilientHandler receives the uncaught failures.
     */
    private val scope = CoroutineScope(ioDispatcher + SupervisorJob(parentJob) + resilientHandler("TunnelSelector"))
    private var selectionJob: Job? = null

    private val _state = MutableStateFlow<TunnelSelectorState>(TunnelSelectorState.Idle)
    val state: StateFlow<TunnelSelectorState> = _state.asStateFlow()

    @Volatile
    private var lastBrokenSignalMs: Long = 0

    // Cooldown for background upgrade attempts.
    @Volatile
    private var lastUpgradeAttemptMs: Long = 0

    // Serialises engine start/stop so two engines never run at once.
    private val engineMutex = Mutex()

    private val jobLock = Any() // guards selectionJob against concurrent replace

    init {
        Log.i(TAG, "init: vpnActive=${vpnSource.active.value} catalog_tiers=${MethodCatalog.tiers().map { it.size }}")
        // Log every state transition together with the active SOCKS port.
        scope.launch {
            // Every transition is logged. The port is null for any state other than Active.
            _state.collect { s ->
                val port = (s as? TunnelSelectorState.Active)?.socksPort
                Log.i("TunnelSelector", "state -> ${describeState(s)} port=$port")
            }
        }
        // Each observer runs in its own coroutine on the shared scope, so a suspended collect in
        // one does not block the others.
        scope.launch { observeVpn() }
        scope.launch { observeNetworkSlots() }
        scope.launch { observeValidated() }
        // Background upgrade: while active on a non-DIRECT tier, periodically
        // check whether DIRECT works again and re-select if it does.
        scope.launch {
            while (isActiveScope()) {
                delay(UPGRADE_COOLDOWN_MS)
                val cur = _state.value as? TunnelSelectorState.Active ?: continue
                // Tier 0 is DIRECT, so there is nothing to upgrade to.
                if (cur.tier == 0) continue
                val now = clock.nowMs()
                // The loop delay equals the cooldown, so this check mainly matters if
                // lastUpgradeAttemptMs was set more recently by another path.
                if (now - lastUpgradeAttemptMs < UPGRADE_COOLDOWN_MS) continue
                lastUpgradeAttemptMs = now
                if (isDirectUsableNow()) {
                    Log.i(TAG, "direct usable again — re-selecting from T0")
                    launchSelectionLoop()
                }
            }
        }
        // Periodic liveness summary in logcat.
        scope.launch {
            var ticks = 0L
            while (isActive) {
                delay(60_000L)
                ticks += 1
                Log.i(
                    TAG,
                    "supervisor alive: ticks=$ticks " +
                        "state=${describeState(_state.value)} " +
                        "vpn=${vpnSource.active.value} " +
                        "started=$started " +
                        "engineMutexLocked=${engineMutex.isLocked}",
                )
            }
        }
    }

    private var started: Boolean = false

    fun start() {
        Log.i(TAG, "start called (already_started=$started, state=${_state.value})")
        // Repeated start() calls are ignored until stop() clears the flag.
        if (started) return
        started = true
        // Clear engines left over from a previous run without blocking the caller.
        scope.launch { stopBothEnginesNonCancellable() }
        if (vpnSource.active.value) {
            _state.value = TunnelSelectorState.ExternalVpnActive
            return
        }
        launchSelectionLoop()
    }

    private fun describeState(s: TunnelSelectorState): String = when (s) {
        is TunnelSelectorState.Idle -> "Idle"
        is TunnelSelectorState.Selecting ->
            LogRedact.redact("Selecting(tier=${s.tier} method=${s.methodId})") ?: "Selecting(?)"
        is TunnelSelectorState.Active ->
            LogRedact.redact("Active(tier=${s.tier} method=${s.method.id})") ?: "Active(?)"
        is TunnelSelectorState.AllTiersExhausted ->
            "AllTiersExhausted(retry_in=${(s.nextRetryAtMs - clock.nowMs()) / 1000}s)"
        is TunnelSelectorState.ExternalVpnActive -> "ExternalVpnActive"
    }

    suspend fun stop() {
        started = false
        synchronized(jobLock) {
            selectionJob?.cancel()
            selectionJob = null
        }
        stopBothEnginesNonCancellable()
        // The scope and its observers stay, so a later start() selects again.
        _state.value = TunnelSelectorState.Idle
    }

    fun onWebSocketBroken() {
        Log.i(TAG, "onWebSocketBroken() called, current state=${_state.value}")
        val now = clock.nowMs()
        // Broken signals within 2 s of the previous accepted one are dropped. A rejected signal
        // does not extend the window.
        if (now - lastBrokenSignalMs < BROKEN_DEBOUNCE_MS) return
        lastBrokenSignalMs = now
        when (val cur = _state.value) {
            is TunnelSelectorState.Active -> {
                val sinceMs = now - cur.sinceMs
                // A tunnel active for less than 10 s is kept, which stops one flaky socket from
                // tearing down a fresh selection.
                if (sinceMs < STICKY_DEBOUNCE_MS) {
                    Log.d("TunnelSelector", "onWebSocketBroken ignored — sticky window (${sinceMs}ms)")
                    return
                }
                Log.i("TunnelSelector", "onWebSocketBroken — re-selecting from T1")
                launchSelectionLoop()
            }
            is TunnelSelectorState.AllTiersExhausted -> {
                Log.i("TunnelSelector", "onWebSocketBroken while exhausted — retrying now")
                launchSelectionLoop()
            }
            else -> {}
        }
    }

    fun onWebSocketEstablished() {
        Log.i("TunnelSelector", "onWebSocketEstablished() called, current state=${_state.value}")
        when (val cur = _state.value) {
            is TunnelSelectorState.Selecting ->
                Log.d("TunnelSelector", "onWebSocketEstablished received in Selecting (id=${cur.methodId})")
            else -> {}
        }
    }

    fun onUserReconnect() {
        when (_state.value) {
            is TunnelSelectorState.AllTiersExhausted, is TunnelSelectorState.Idle -> {
                Log.i("TunnelSelector", "onUserReconnect — waking selector from parked state")
                if (started) launchSelectionLoop()
            }
            else -> {}
        }
    }

    fun userReset() {
        Log.i("TunnelSelector", "userReset() called, current state=${_state.value}")
        scope.launch {
            // Honour an external VPN even on manual reset.
            if (vpnSource.active.value) {
                stopBothEnginesNonCancellable()
                _state.value = TunnelSelectorState.ExternalVpnActive
                return@launch
            }
            lastGoodStore.clear(networkSlots.current())
            launchSelectionLoop()
        }
    }

    // -----------------------------------------------------------------------
    // Loop entry / cancellation
    // -----------------------------------------------------------------------

    private fun launchSelectionLoop() {
        synchronized(jobLock) {
            selectionJob?.cancel()
            // Cancel-then-replace happens under jobLock, so at most one selection loop is
            // referenced at a time. Concurrent triggers from observers and callbacks collapse into
            // the latest one.
            selectionJob = scope.launch { runSelectionLoop() }
        }
    }

    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
    private suspend fun runSelectionLoop() {
        val cycleStartedMs = clock.nowMs()
        val slot = networkSlots.current()
        val tiers = buildAttemptSequence(slot)
        // Engines from a previous cycle are cleared before any attempt. Each method then starts
        // from a stopped state.
        stopBothEnginesNonCancellable()

        // DEBUG-ONLY transport-block filter. Read once per cycle from `adb setprop`
        // so testers can simulate blocked transports without root or iptables.
        // In release builds [debugBlockedTransports] returns `emptySet()`
        // unconditionally.
        //
        // Example:
        //   adb setprop debug.phantom.block DIRECT
        //   adb setprop debug.phantom.block DIRECT,REALITY_DIRECT
        //   adb setprop debug.phantom.block ""    # reset
        val blockedByDebug = debugBlockedTransports()
        if (blockedByDebug.isNotEmpty()) {
            Log.w(TAG, "[DEBUG-BLOCK] simulating blocked transports: $blockedByDebug")
        }

        tiers.forEach { (tier, methods) ->
            Log.i(TAG, "tier $tier: trying ${methods.size} methods")
            methods.forEachIndexed methodLoop@{ idx, method ->
                if (!isActiveScope()) return
                if (method.transport.name in blockedByDebug) {
                    Log.w(TAG, "[DEBUG-BLOCK] skipping ${method.id} (${method.transport.name}) — simulated block")
                    return@methodLoop
                }
                val perMethodTimeout = perTierTimeoutMs(tier)
                Log.i(TAG, "tier=$tier idx=$idx method=${method.id} timeout=${perMethodTimeout}ms")
                _state.value = TunnelSelectorState.Selecting(tier, method.id, clock.nowMs())
                val attemptStart = clock.nowMs()
                // DIRECT starts no engine. A null port makes the handshake and freeze probes go
                // out without a SOCKS proxy.
                val port: Int? = if (method.transport == Transport.DIRECT) {
                    // Direct = no engine; port stays null.
                    null
                } else {
                    val streamingPort = startEngineFor(method, perMethodTimeout)
                    if (streamingPort == null) {
                        val latency = clock.nowMs() - attemptStart
                        Log.i(TAG, "engine start failed id=${method.id} tier=$tier in ${latency}ms")
                        telemetry.recordAttempt(method, "ENGINE_START", latency, "FAIL_ENGINE")
                        return@methodLoop
                    }
                    streamingPort
                }
                val opensOk = wsProbe.handshake(port, perMethodTimeout)
                // The freeze gate runs only after the handshake opens, so a failed handshake costs
                // no freeze probes.
                val ok = opensOk && !isFrozenWithHysteresis(port, method)
                val latency = clock.nowMs() - attemptStart
                Log.i(TAG, "tier=$tier method=${method.id} -> ${if (ok) "OK" else "FAIL"} in ${latency}ms")
                if (ok) {
                    _state.value = TunnelSelectorState.Active(method, tier, clock.nowMs(), port)
                    // The winner is remembered per network slot. The next cycle on the same slot
                    // tries it as tier 1.
                    lastGoodStore.set(slot, method.id)
                    telemetry.recordAttempt(method, "WS_OPEN", latency, "OK")
                    telemetry.submitCycle(method.id, clock.nowMs() - cycleStartedMs, slot)
                    Log.i(TAG, "ACTIVE id=${method.id} tier=$tier in ${latency}ms")
                    return
                } else {
                    telemetry.recordAttempt(method, "WS_HANDSHAKE", latency, "FAIL_WS")
                    Log.i(TAG, "ws handshake failed id=${method.id} tier=$tier in ${latency}ms")
                    // Engines are stopped after every failed handshake, so a failing engine does
                    // not stay up while the next method is tried.
                    stopBothEnginesNonCancellable()
                }
            }
        }

        // nextRetryAtMs is 60 s from now. describeState shows the remaining seconds from it.
        val nextRetry = clock.nowMs() + ALL_EXHAUSTED_BACKOFF_MS
        _state.value = TunnelSelectorState.AllTiersExhausted(nextRetry)
        telemetry.submitCycle(winningMethodId = null, totalMs = clock.nowMs() - cycleStartedMs, networkSlot = slot)
        Log.w("TunnelSelector", "all tiers exhausted — backing off ${ALL_EXHAUSTED_BACKOFF_MS}ms")
        // If this loop is replaced or stopped during the backoff, the delay throws and no new loop
        // is launched here.
        delay(ALL_EXHAUSTED_BACKOFF_MS)
        if (isActiveScope()) launchSelectionLoop()
    }

    /**
     * [VpnSource.active] stream observer.
     *
     * On the false→true edge:
     *  - cancel any in-flight selection loop,
     *  - stop both engines,
     *  - publish [TunnelSelectorState.ExternalVpnActive].
     *
     * On the true→false edge, while in [TunnelSelectorState.ExternalVpnActive]:
     *  - reset to [TunnelSelectorState.Idle] and, if started, re-run
     *    [launchSelectionLoop].
     */
    private suspend fun observeVpn() {
        vpnSource.active.collect { active ->
          try {
            Log.i(
                "TunnelSelector",
                "vpn flip: active=$active -> " +
                    if (active) "ExternalVpnActive" else "Selecting from T1",
            )
            if (active) {
                Log.i("TunnelSelector", "external VPN up — stopping engines, entering ExternalVpnActive")
                synchronized(jobLock) {
                    selectionJob?.cancel()
                    selectionJob = null
                }
                // Engines are stopped only after the selection job is cancelled and cleared under
                // jobLock, so a running selection loop cannot restart an engine between the stop
                // and the ExternalVpnActive publish.
                stopBothEnginesNonCancellable()
                _state.value = TunnelSelectorState.ExternalVpnActive
            } else {
                // A false emission outside ExternalVpnActive, such as the initial value or a
                // repeat, must not reset the state, or an Active or Selecting pipeline would drop
                // back to Idle.
                if (_state.value !is TunnelSelectorState.ExternalVpnActive) {
                    return@collect
                }
                Log.i("TunnelSelector", "external VPN down — restarting pipeline")
                _state.value = TunnelSelectorState.Idle
                // Before start, the state only returns to Idle; the selection loop is started
                // elsewhere once started is set.
                if (started) {
                    launchSelectionLoop()
                }
            }
          } catch (ce: CancellationException) {
            // Cancellation is rethrown before the generic catch so that scope cancellation still
            // ends the collector instead of being logged and swallowed.
            throw ce
          } catch (t: Throwable) {
            // A deferred storage-recovery failure is rethrown on purpose, ending this collector,
            // unlike other errors, which are only logged.
            if (isStorageRecoveryDeferred(t)) {
                throw t
            }
            // A throw out of launchSelectionLoop (or the ExternalVpnActive
            // teardown steps) would end collect { } and silently disable
            // VPN detection. Catch-and-log keeps the observer alive; the
            // next active-flip re-runs.
            Log.e("TunnelSelector", "vpn-flip handler threw — collector survives", t)
          }
        }
    }

    /**
     * [NetworkSlotSource.slots] observer. When the default-network slot
     * changes, retries selection.
     *
     * ### Debounce
     *
     * A 3s debounce window collapses bursts of slot events into a single
     * re-selection that runs after the network has settled.
     *
     * ### Cooldown vs. exhaustion
     *
     * Cooldown gating only applies to the **Active** path. The
     * **AllTiersExhausted** path skips cooldown entirely: a network
     * change is the recovery trigger and a fresh selection cycle is
     * the intended response.
     */
    private suspend fun observeNetworkSlots() {
        // Recorded only while Active. An event seen in another state leaves it unchanged, so the
        // first event after reaching Active is compared against the slot from an earlier Active
        // period.
        var lastActiveSlot: String? = null
        networkSlots.slots
            .debounce(NETWORK_SLOT_DEBOUNCE_MS)
            .collect { slot ->
              try {
                val cur = _state.value
                if (cur is TunnelSelectorState.Active) {
                    // Cooldown applies to Active path: ignore a repeated
                    // slot, and don't re-select within 10s of becoming
                    // Active.
                    if (slot == lastActiveSlot) return@collect
                    // The slot is recorded before the 10s check, so a change that arrives inside
                    // the cooldown is consumed. The same slot emitted again later will not
                    // re-select.
                    lastActiveSlot = slot
                    val sinceLast = clock.nowMs() - cur.sinceMs
                    // With sinceMs at 50_000 and now at 58_000, sinceLast is 8_000 and the event
                    // is dropped. At 61_000 it re-selects.
                    if (sinceLast < STICKY_DEBOUNCE_MS) return@collect
                    Log.i(
                        "TunnelSelector",
                        "network slot changed to $slot — re-selecting",
                    )
                    launchSelectionLoop()
                } else if (cur is TunnelSelectorState.AllTiersExhausted) {
                    // No cooldown on exhausted path: a network change IS
                    // the recovery trigger.
                    Log.i(
                        "TunnelSelector",
                        "network edge ($slot) while exhausted — retrying now",
                    )
                    launchSelectionLoop()
                }
              } catch (ce: CancellationException) {
                throw ce
              } catch (t: Throwable) {
                if (isStorageRecoveryDeferred(t)) {
                    throw t
                }
                Log.e(
                    "TunnelSelector",
                    "network-slot handler threw — collector survives",
                    t,
                )
              }
            }
    }

    /**
     * DIRECT-recovery observer. Watches
     * [NetworkSlotSource.validated] for the false→true edge, which
     * means direct egress may work again.
     *
     * Gates against re-selecting unnecessarily:
     * - only fires on a false→true edge (the first emission only seeds
     *   the last value)
     * - only runs in [TunnelSelectorState.Active]
     * - skips when the current Active transport is already DIRECT
     * - 30s dwell floor so a flapping validated bit can't churn the
     *   pipeline
     * - DIRECT must be usable before we re-select
     */
    private suspend fun observeValidated() {
        var seededValidated = false
        var lastValidated = false
        networkSlots.validated.collect { validated ->
          try {
            // The initial value carries no edge. Without seeding, a first emission of true would
            // count as rising and trigger an upgrade at startup.
            if (!seededValidated) {
                // First emission: record initial state, don't act.
                seededValidated = true
                lastValidated = validated
                return@collect
            }
            val rising = validated && !lastValidated
            // Updated before any gate, so a rise ignored because of state or dwell is still
            // consumed and will not fire again until validated drops and rises.
            lastValidated = validated
            if (!rising) return@collect
            val cur = _state.value
            if (cur !is TunnelSelectorState.Active) return@collect
            if (cur.method.transport == Transport.DIRECT) return@collect
            val nowMs = clock.nowMs()
            if (nowMs - lastUpgradeAttemptMs < UPGRADE_COOLDOWN_MS) {
                return@collect
            }
            // The dwell timestamp is taken before the usability probe, so a probe that finds
            // DIRECT unusable still starts the 30s window. With an attempt at 100_000, the next
            // rise is considered from 130_000.
            lastUpgradeAttemptMs = nowMs
            // This call suspends, and state may change meanwhile, which is why the state is read
            // again below.
            val reachable = isDirectUsableNow()
            if (!reachable) {
                Log.i(
                    "TunnelSelector",
                    "network validated but DIRECT still not usable — staying on ${cur.method.transport}",
                )
                return@collect
            }
            // Re-check Active and non-DIRECT: state may have changed
            // while we were awaiting DIRECT usability.
            val after = _state.value
            // Skips re-selection if the pipeline already left Active or reached DIRECT while the
            // probe ran, which avoids a redundant restart.
            if (after is TunnelSelectorState.Active && after.method.transport != Transport.DIRECT) {
                Log.i(
                    "TunnelSelector",
                    "DIRECT usable again after validation — upgrading from ${after.method.transport} (tier ${after.tier})",
                )
                launchSelectionLoop()
            }
          } catch (ce: CancellationException) {
            throw ce
          } catch (t: Throwable) {
            if (isStorageRecoveryDeferred(t)) {
                throw t
            }
            Log.e(
                "TunnelSelector",
                "validated-upgrade handler threw — collector survives",
                t,
            )
          }
        }
    }

    // === Helpers ============================================================

    private suspend fun isActiveScope(): Boolean = coroutineContext.isActive

    /**
     * The first probe decides most cases. If it is clean, the method passes after one probe. If it
     * is frozen or truncated, two more probes run, and the method is demoted when at least 2 of
     * the 3 results are frozen or truncated. The worst case is about 3 × 9 s = 27 s per method.
     */
    private suspend fun isFrozenWithHysteresis(socksPort: Int?, method: TunnelMethod): Boolean {
        val first = freezeProbe.probe(socksPort, FREEZE_GATE_TIMEOUT_MS)
        val firstFrozen = first is FreezeOutcome.Frozen || first is FreezeOutcome.Truncated
        if (!firstFrozen) return false
        var hits = 1
        repeat(2) {
            val r = freezeProbe.probe(socksPort, FREEZE_GATE_TIMEOUT_MS)
            if (r is FreezeOutcome.Frozen || r is FreezeOutcome.Truncated) hits += 1
        }
        val demote = hits >= FREEZE_VOTE_MAJORITY
        if (demote) Log.i("TunnelSelector", "freeze gate DEMOTE id=${method.id} ($hits/$FREEZE_VOTE_OF frozen) — escalating")
        return demote
    }

    /**
     * Per-method timeout for both engine start and handshake. Tier 5 gets 10 s, tiers 0 and 2 get
     * 5 s, and all others get 6 s.
     */
    private fun perTierTimeoutMs(tier: Int): Long = when (tier) {
        0, 2 -> 5_000L
        1, 3, 4 -> 6_000L
        5 -> 10_000L
        else -> 6_000L
    }

    /**
     * Starts the engine for [method] under [engineMutex], stopping the other
     * engine first, and returns its SOCKS port, or null on timeout or error.
     */
    @Suppress("TooGenericExceptionCaught") // Per-tier failure must be catchable: engine fault → treat as FAIL_ENGINE, continue loop.
    private suspend fun startEngineFor(method: TunnelMethod, timeoutMs: Long): Int? =
        engineMutex.withLock {
            try {
                when (method.transport) {
                    Transport.LOCAL_BYEDPI -> {
                        // The other engine is stopped under NonCancellable. If the loop is
                        // cancelled mid-switch, it cannot leave both engines running.
                        withContext(NonCancellable) { xrayEngine.stop() }
                        byeDpiEngine.activate(method)
                        withTimeout(timeoutMs) { sequentialFallbackPort(byeDpiEngine) }
                    }
                    Transport.REALITY_DIRECT, Transport.VLESS_WSS_CF -> {
                        withContext(NonCancellable) { byeDpiEngine.stop() }
                        xrayEngine.activate(method)
                        withTimeout(timeoutMs) { sequentialFallbackPort(xrayEngine) }
                    }
                    Transport.DIRECT -> {
                        // startEngineFor must not be called for DIRECT — runSelectionLoop
                        // short-circuits before this point. If we end up here it is a bug
                        // in the selector logic, not a recoverable network condition.
                        error("startEngineFor called for DIRECT — selection loop must short-circuit")
                    }
                }
            } catch (e: TimeoutCancellationException) {
                Log.i(TAG, "engine timed out id=${method.id}")
                null
            } catch (e: Throwable) {
                // Real cancellation is rethrown so a cancelled selection loop stops. Without this
                // it would be logged as an engine fault and the loop would move on to the next
                // method.
                if (e is CancellationException) throw e
                Log.w(TAG, "engine start error id=${method.id}: ${LogRedact.redact(e)}")
                null
            }
        }

    private suspend fun stopBothEnginesNonCancellable() {
        engineMutex.withLock {
            // NonCancellable makes both engines stop even when the calling coroutine is being
            // cancelled, for example a replaced selection loop.
            withContext(NonCancellable) {
                xrayEngine.stop()
                byeDpiEngine.stop()
            }
        }
    }

    private suspend fun isDirectUsableNow(): Boolean {
        // DIRECT counts as usable when a plain handshake succeeds and the
        // freeze probe comes back clean.
        val ws = wsProbe.handshake(socksPort = null, timeoutMs = perTierTimeoutMs(0))
        if (!ws) return false
        val frz = freezeProbe.probe(socksPort = null, timeoutMs = FREEZE_GATE_TIMEOUT_MS)
        // Only a Clean result counts. Frozen, Truncated or any other outcome keeps the current
        // tier.
        return frz is FreezeOutcome.Clean
    }

    /**
     * DEBUG-ONLY transport-block simulator.
     *
     * Reads the `debug.phantom.block` system property (comma-separated
     * [Transport] names) once per selection cycle; methods whose transport
     * is listed are skipped by the selection loop.
     *
     * Empty / unset = no blocking (default). Always empty in release builds
     * via `BuildConfig.DEBUG`.
     */
    private fun debugBlockedTransports(): Set<String> {
        if (!BuildConfig.DEBUG) return emptySet()
        return try {
            // This runs on every selection cycle, so a changed property takes effect on the next
            // cycle without a restart.
            val proc = ProcessBuilder("getprop", "debug.phantom.block")
                .redirectErrorStream(true)
                .start()
            val text = proc.inputStream.bufferedReader().use { it.readText() }
            // Commas, newlines and spaces all separate names, and case is ignored. For example,
            // "direct, reality_direct" yields {DIRECT, REALITY_DIRECT}. Empty output gives an
            // empty set.
            text.split(',', '\n', ' ')
                .map { it.trim().uppercase() }
                .filter { it.isNotEmpty() }
                .toSet()
        } catch (e: Exception) {
            // getprop unavailable (emulator without shell perms, etc.) —
            // simulator simply does not apply. Don't crash selection.
            emptySet()
        }
    }

    private suspend fun buildAttemptSequence(slot: String): List<Pair<Int, List<TunnelMethod>>> {
        val tiers = MethodCatalog.tiers()
        // A stored last-good entry counts only if it was saved within the last 24 hours. Older
        // entries are ignored, and the store keeps them.
        val lastGoodId = lastGoodStore.get(slot)?.let { (id, savedAt) ->
            if (clock.nowMs() - savedAt <= LAST_GOOD_TTL_MS) id else null
        }
        // The last-good method is re-tagged as tier 1, so it is tried right after the DIRECT tier.
        // It can then be tried a second time in its own catalog tier.
        val tier1: List<TunnelMethod> = lastGoodId?.let { id ->
            MethodCatalog.findById(id)?.let { m -> listOf(m.copy(tier = 1)) }
        } ?: emptyList()

        val out = ArrayList<Pair<Int, List<TunnelMethod>>>()
        if (tiers.isNotEmpty()) out.add(0 to tiers[0])
        out.add(1 to tier1)
        // Tier 3 (Reality) goes before the other catalog tiers.
        val tier2Remaining = (2 until tiers.size).toList()
        // Tier 3 is moved ahead of the other catalog tiers from 2 upward. With six catalog tiers,
        // the attempt order is 0, 1, 3, 2, 4, 5.
        val realityIdx = tier2Remaining.filter { it == 3 }
        val rest = tier2Remaining.filter { it != 3 }
        for (idx in realityIdx + rest) out.add(idx to tiers[idx])
        // Tiers with no methods are dropped. This includes tier 1 when no fresh last-good method
        // exists, so the loop never logs or tries an empty tier.
        return out.filter { it.second.isNotEmpty() }
    }
}
