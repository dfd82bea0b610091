package org.evvato.sync.network.router

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred

internal class TunnelSelector(
    private val scope: CoroutineScope,
    private val tor: TorDependency,
    private val t1: T1Dependency,
    private val vpnSource: VpnSource,
    private val network: NetworkDependency,
    private val clock: Clock,
    private val commands: TunnelSelectorCommands,
    private val networkSlots: NetworkSlotSource,
) {
    private var selectionJob: Job? = null

    private var configJob: Job? = null

    private var networkJob: Job? = null

    private var vpnJob: Job? = null

    /** Whether the selector is started; gates the restart after an external VPN drops. */
    private var started = false

    /**
     * Timestamp ([Clock.nowMs]) of the most recent re-selection triggered
     * by the validated bit rising. Drives the upgrade dwell-timer so a
     * flapping validated bit can't churn the pipeline.
     */
    private var lastUpgradeAttemptMs: Long = 0L

    init {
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
            .debounce(3_000)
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
                    if (sinceLast < 10_000) return@collect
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
            if (nowMs - lastUpgradeAttemptMs < 30_000) {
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

}
