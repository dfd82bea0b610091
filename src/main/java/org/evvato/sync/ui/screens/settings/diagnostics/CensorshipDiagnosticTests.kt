package org.evvato.sync.ui.screens.settings.diagnostics

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.network.http.HttpMessenger
import org.evvato.sync.network.http.HttpMessengerException
import org.evvato.sync.network.router.FreezeOutcome
import org.evvato.sync.network.router.FreezeProbe
import org.evvato.sync.network.router.NetworkSlotSource
import org.evvato.sync.network.router.Transport
import org.evvato.sync.network.router.TunnelSelector
import org.evvato.sync.network.router.TunnelSelectorState
import org.evvato.sync.network.tunnel.ConfigAttestProbe
import org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticPayload.Technique
import org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticPayload.TransportLeg
import org.evvato.sync.util.LogRedact

/**
 * Censorship + transport diagnostic tests, plus the analytical verdict built from their results.
 *
 * The byeDPI legs ([httpTransport], [transportCombinations]) run through the diagnostic
 * ByeDPI instance provided by [DiagnosticProbes.withDiagnosticByeDpi].
 */
@Singleton
class CensorshipDiagnosticTests @Inject constructor(
    private val freezeProbe: FreezeProbe,
    private val httpMessenger: HttpMessenger,
    private val probes: DiagnosticProbes,
    private val controlHostProbe: ControlHostProbe,
    private val tunnelSelector: TunnelSelector,
    private val networkSlotSource: NetworkSlotSource,
    private val configAttestProbe: ConfigAttestProbe,
) {
    companion object {
        /**
         * 15 s per voted probe; the whole freeze test can take longer because the control race
         * runs after it.
         */
        private const val FREEZE_TIMEOUT_MS = 15_000L
        private const val POLL_CURSOR = "0"
        private const val SHORT_POLL_TIMEOUT_S = 3
    }

    /**
     * Voted freeze probe on the direct path, compared against a control host. Builds a
     * [DiagnosticPayload] with the detected technique, the bytes delivered before the
     * outcome, the control comparison and the vote counts. Passes only when the vote bucket
     * is CLEAN.
     */
    suspend fun freezeProbe(): DiagResult = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        val detection =
            probes.votedProbe(32768L, socksPort = null, timeoutMs = FREEZE_TIMEOUT_MS)
        val detectionOutcome = detection.outcome
        // The control race runs after the voted probe finishes, so both durations count toward the
        // elapsed time.
        val control = controlHostProbe.raceControl()
        val cmp = ControlComparison(
            oursOutcome = detectionOutcome,
            controlOutcome = control.outcome,
            controlHost = control.host,
        )
        // The label comes from the vote bucket, not from detectionOutcome, so the text can differ
        // from the technique and byte count taken from that single outcome.
        val bucket = FreezeClassifier.labelOutcome(detection.bucket)
        val elapsed = System.currentTimeMillis() - start
        val msg = "${bucket.display} (${detection.agreement}/${detection.total} agree) | ${cmp.describe()} | ${elapsed}ms"
        val w = bytesOf(detectionOutcome)
        // An outcome with no technique mapping gives an empty set, not a set holding null.
        val techniques = detectionOutcome.toTechnique()?.let { setOf(it) } ?: emptySet()
        val payload = basePayload(techniques = techniques, bytesBeforeStall = w, comparison = cmp, vote = detection)
        // Only the CLEAN vote bucket passes. A single disagreeing vote still passes if the
        // classifier puts the result in CLEAN; the agree/total counts are shown in the label
        // either way.
        if (detection.bucket == FreezeClassifier.OutcomeBucket.CLEAN) DiagResult.ok(msg, payload)
        else DiagResult.fail(msg, payload)
    }

    /**
     * Runs the per-flow freeze discriminator. Verdict PER_FLOW_5TUPLE_RESETS means the freeze
     * resets on a new connection, so chunked HTTP transport can get through.
     */
    suspend fun freezeDiscriminator(): DiagResult {
        val r = probes.runFreezeDiscriminator()
        val detail = "single=${describe(r.single.outcome)} split[4x14KB]=${describe(r.splitVote.outcome)}"
        return when (r.verdict) {
            FreezeDiscrimination.PER_FLOW_5TUPLE_RESETS ->
                DiagResult.ok(
                    "per-flow resets on new 5-tuple (chunking works) | $detail",
                    basePayload(discrimination = r.verdict),
                )
            FreezeDiscrimination.PER_FLOW_PERSISTS ->
                DiagResult.fail(
                    "per-flow persists across reconnect (chunking won't help) | $detail",
                    basePayload(discrimination = r.verdict),
                )
            FreezeDiscrimination.NO_FREEZE ->
                DiagResult.ok("no freeze on this network | $detail", basePayload(discrimination = r.verdict))
            // INCONCLUSIVE fails while NO_FREEZE passes, so an unreachable probe never reads as a
            // clean network.
            FreezeDiscrimination.INCONCLUSIVE ->
                DiagResult.fail(
                    "inconclusive (probe unreachable / early fail) | $detail",
                    basePayload(discrimination = r.verdict),
                )
        }
    }

    /**
     * Discovers the per-flow freeze threshold via the probe core and records the first frozen
     * size into the payload's [DiagnosticPayload.discoveredThresholdBytes].
     */
    suspend fun thresholdDiscovery(): DiagResult {
        // Either byte bound may be null. A missing lastCleanBytes is shown as 0 KB only when a
        // frozen size exists.
        val r = probes.discoverThreshold()
        val msg =
            if (r.firstFrozenBytes != null) {
                "freeze threshold ~${r.firstFrozenBytes / 1024}KB (last clean ${(r.lastCleanBytes ?: 0) / 1024}KB, ${r.probes} probes)"
            } else if (r.lastCleanBytes != null) {
                "no freeze up to ${r.lastCleanBytes / 1024}KB (${r.probes} probes)"
            } else {
                "threshold undiscoverable (origin unreachable, ${r.probes} probes)"
            }
        // Always ok, even when the threshold can't be found; only firstFrozenBytes goes into the
        // payload, and it stays null when nothing froze.
        return DiagResult.ok(msg, basePayload(discoveredThresholdBytes = r.firstFrozenBytes))
    }

    /**
     * A legit /poll (direct) vs probe/stream (direct + byeDPI). The byeDPI row runs through
     * [DiagnosticProbes.withDiagnosticByeDpi]. Populates `transports` = {DIRECT, BYEDPI}.
     */
    suspend fun httpTransport(): DiagResult = withContext(Dispatchers.IO) {
        val t0 = System.currentTimeMillis()
        // Cursor "0" with a 3-second timeout keeps this legit poll short. Its result is only used
        // for the label and is never added to the transport map.
        val legit = httpMessenger.pollMessages(POLL_CURSOR, SHORT_POLL_TIMEOUT_S)
        val legitMs = System.currentTimeMillis() - t0
        val legitStr = legit.fold(
            onSuccess = { "direct OK 200 ${legitMs}ms msgs=${it.messages.size}" },
            onFailure = {
                when (it) {
                    is HttpMessengerException.AuthException -> "direct auth-fail HTTP${it.code} ${legitMs}ms"
                    is HttpMessengerException.ServerException -> "direct HTTP${it.code} ${legitMs}ms"
                    else -> "direct unreachable ${legitMs}ms (${LogRedact.redact(it.message)?.take(24)})"
                }
            },
        )
        val outcome = probes.probeStream(32768L, socksPort = null)
        val directProbeStr = describe(outcome)
        val byeDpiOutcome = probeViaByeDpi()
        val byeDpiProbeStr = byeDpiOutcome?.let { "via-byedpi ${describe(it)}" } ?: "via-byedpi: unavailable"
        // httpTransport and transportCombinations always return ok; the penetration comparison is
        // text only, and callers read the legs from payload.transports.
        DiagResult.ok(
            "$legitStr | probe direct $directProbeStr | $byeDpiProbeStr | ${penetration(outcome, byeDpiOutcome)}",
            basePayload(transports = transportsOf(outcome, byeDpiOutcome)),
        )
    }

    /**
     * 2x2-lite matrix: probe/stream {DIRECT, BYEDPI}. Populates `transports` =
     * {DIRECT, BYEDPI}. The byeDPI leg runs through [DiagnosticProbes.withDiagnosticByeDpi].
     */
    suspend fun transportCombinations(): DiagResult = withContext(Dispatchers.IO) {
        val direct = probes.probeStream(32768L, socksPort = null)
        val byeDpi = probeViaByeDpi()
        val summary = "probe/stream: direct=${describe(direct)} byedpi=${byeDpi?.let { describe(it) } ?: "unavailable"}"
        DiagResult.ok(
            "$summary | ${penetration(direct, byeDpi)}",
            basePayload(transports = transportsOf(direct, byeDpi)),
        )
    }

    /**
     * Config attestation via [ConfigAttestProbe], summarised by its rollup status:
     *
     *  - DRIFT -> `fail`, listing the drifted fields per endpoint
     *  - MATCH -> `ok` (config strings consistent — NOT a health signal)
     *  - INDETERMINATE -> `ok` "will retry", with the first endpoint's reason
     */
    suspend fun configAttest(): DiagResult = withContext(Dispatchers.IO) {
        val report = configAttestProbe.run()
        val drifted = report.endpoints.filter { it.status == ConfigAttestProbe.Status.DRIFT }
        val matched = report.endpoints.count { it.status == ConfigAttestProbe.Status.MATCH }
        val indeterminate =
            report.endpoints.count { it.status == ConfigAttestProbe.Status.INDETERMINATE }
        val n = report.endpoints.size
        // The result follows the rollup, not the per-endpoint counts. An INDETERMINATE rollup
        // still returns ok so that a temporary attest failure does not show as a failure.
        when (report.rollup) {
            ConfigAttestProbe.Status.DRIFT -> {
                val detail = drifted.joinToString(" ") { ep ->
                    val fields = ep.fields
                        .filter { it.status == ConfigAttestProbe.Status.DRIFT }
                        .joinToString(",") { "${it.field}(${it.driftKind ?: "?"})" }
                    "${ep.endpointId}:[$fields]"
                }
                DiagResult.fail("config DRIFT on ${drifted.size}/$n endpoint(s) | $detail")
            }
            ConfigAttestProbe.Status.MATCH ->
                DiagResult.ok("config strings match baseline ($matched/$n) | NOT a health signal")
            ConfigAttestProbe.Status.INDETERMINATE -> {
                val reason = report.endpoints
                    .firstOrNull { it.status == ConfigAttestProbe.Status.INDETERMINATE }
                    ?.indeterminateReason ?: "attest_unreachable"
                DiagResult.ok(
                    "couldn't verify config (${indeterminate}/$n indeterminate, $reason) - will retry",
                )
            }
        }
    }

    /**
     * Router-anomaly check: is the selector stuck on DIRECT while DIRECT is failing and
     * byeDPI penetrates? Only that case fails; the current selector state is reported either way.
     */
    fun routerAnomaly(byeDpiPenetrates: Boolean, directHealthy: Boolean): DiagResult {
        val selected = tunnelSelector.state.value
        // Only an Active state can count as "on DIRECT"; any other selector state makes overDirect
        // false, so the anomaly branch cannot fire.
        val overDirect = (selected is TunnelSelectorState.Active) &&
            selected.method.transport == Transport.DIRECT
        val selStr = when (val s = selected) {
            is TunnelSelectorState.Active -> "Active tier=${s.tier} ${s.method.transport.name}"
            else -> s::class.simpleName ?: "?"
        }
        // Branch order decides the label. The anomaly needs all three conditions; a healthy DIRECT
        // with the selector on DIRECT wins over the generic "byedpi penetrates" case even when
        // byeDPI is clean too.
        return when {
            byeDpiPenetrates && overDirect && !directHealthy ->
                DiagResult.fail("ANOMALY: DIRECT failing + byedpi PENETRATES but selector stuck on DIRECT | $selStr", basePayload())
            overDirect && directHealthy ->
                DiagResult.ok("DIRECT healthy, selector on DIRECT — correct (byedpi available as backup) | $selStr", basePayload())
            byeDpiPenetrates ->
                DiagResult.ok("byedpi penetrates, selector=$selStr (not on DIRECT — ok)", basePayload())
            else ->
                DiagResult.ok("no anomaly | $selStr", basePayload())
        }
    }

    /**
     * Verdict card derived from supplied results. Shows the detected signals + recommended actions.
     * Incorporates the control-comparison classification.
     */
    fun verdict(inputs: VerdictInputs): DiagResult {
        val signals = mutableListOf<String>()
        val actions = mutableListOf<String>()
        if (inputs.dohDegraded) signals += "DNS/DoH-degraded"
        if (inputs.freezePresent) signals += "freeze-present"
        if (inputs.originUnreachable) signals += "origin-unreachable(suspect-our-config)"
        // Classifications other than these two add nothing, so a control result that matches ours
        // does not show up in the signal line.
        when (inputs.controlClass) {
            ControlComparison.Classification.GENERAL_TECHNIQUE ->
                signals += "general-technique(control-too)"
            ControlComparison.Classification.ONLY_OURS_AFFECTED ->
                signals += "only-ours-affected(check-our-config-first)"
            else -> { /* other classifications add no signal */ }
        }
        // Resets and persists exclude each other here: if both flags are set, only the
        // chunked-transport action is recorded.
        if (inputs.perFlowResets) { signals += "freeze-resets-per-5tuple"; actions += "enable HTTP chunked transport" }
        else if (inputs.perFlowPersists) { signals += "freeze-persists-per-flow"; actions += "route through tunnel (chunking insufficient)" }
        if (inputs.byeDpiPenetrates) signals += "byedpi-penetrates"
        if (inputs.routerStuckOnDirect) { signals += "router-stuck-on-direct"; actions += "route transports through byedpi" }
        if (inputs.webSocketDown) signals += "websocket-down"
        // With no signal set the card reads "network-clean -> no action needed". The verdict is
        // always ok; it reports and never fails.
        val signal = if (signals.isEmpty()) "network-clean" else signals.joinToString(" + ")
        // distinct() drops repeated action strings, so a signal that maps to the same action twice
        // is listed once.
        val action = if (actions.isEmpty()) "no action needed" else actions.distinct().joinToString(" + ")
        return DiagResult.ok("$signal -> $action")
    }

    /** True when the payload's BYEDPI transport leg came back clean. */
    fun byeDpiPenetrates(payload: DiagnosticPayload?): Boolean =
        payload?.transports?.get(TransportLeg.BYEDPI) is FreezeOutcome.Clean

    /** Shuts down the shared ByeDPI instance held by the probes. */
    suspend fun shutdownByeDpi() {
        probes.shutdownSharedByeDpi()
    }

    /** Returns the outcome of a probe/stream routed via the diagnostic byeDPI, or null if unavailable. */
    private suspend fun probeViaByeDpi(): FreezeOutcome? =
        probes.withDiagnosticByeDpi { port ->
            port?.let {
                // Uses the same 32768-byte size as the direct legs, so the direct and byeDPI
                // outcomes can be compared byte for byte.
                probes.probeStream(32768L, socksPort = it)
            }
        }

    /** Builds a test payload from the given fields, stamped with the current network slot. */
    private fun basePayload(
        techniques: Set<Technique> = emptySet(),
        bytesBeforeStall: Long? = null,
        discoveredThresholdBytes: Long? = null,
        transports: Map<TransportLeg, FreezeOutcome> = emptyMap(),
        comparison: ControlComparison? = null,
        discrimination: FreezeDiscrimination? = null,
        vote: FreezeClassifier.VoteResult? = null,
    ): DiagnosticPayload = DiagnosticPayload(
        techniques = techniques,
        bytesBeforeStall = bytesBeforeStall,
        discoveredThresholdBytes = discoveredThresholdBytes,
        transports = transports,
        controlComparison = comparison,
        discrimination = discrimination,
        networkSlot = networkSlotSource.current(),
        repeatCount = vote?.total,
        agreementCount = vote?.agreement,
    )

    /** Maps per-leg outcomes into a {DIRECT, BYEDPI} map, omitting BYEDPI when it is null. */
    private fun transportsOf(
        direct: FreezeOutcome,
        byedpi: FreezeOutcome?,
    ): Map<TransportLeg, FreezeOutcome> = buildMap {
        // DIRECT is always present, so a transports map built here is never empty.
        put(TransportLeg.DIRECT, direct)
        // When BYEDPI is absent the map holds only DIRECT, and byeDpiPenetrates then reads false.
        byedpi?.let { put(TransportLeg.BYEDPI, it) }
    }

    /** Total bytes delivered for any classified outcome — the payload's `bytesBeforeStall`. */
    private fun bytesOf(o: FreezeOutcome): Long? = when (o) {
        is FreezeOutcome.Clean -> o.fullBytes
        is FreezeOutcome.Frozen -> o.bytesBeforeStall
        is FreezeOutcome.Truncated -> o.bytesBeforeCut
        is FreezeOutcome.Failed -> o.bytesBeforeFail
    }

    /** Short text form of a classified outcome for result labels. */
    private fun describe(o: FreezeOutcome): String = when (o) {
        is FreezeOutcome.Clean -> "clean${o.fullBytes / 1024}KB"
        is FreezeOutcome.Frozen -> "froze@${o.bytesBeforeStall / 1024}KB"
        is FreezeOutcome.Truncated -> "cut@${o.bytesBeforeCut / 1024}KB"
        is FreezeOutcome.Failed -> "fail(${o.reason})"
    }

    /**
     * Verdict on byeDPI penetration. When BOTH legs failed with HTTP 429 it is reported as
     * a probe rate-limit artifact rather than as a block.
     */
    private fun penetration(direct: FreezeOutcome, byeDpi: FreezeOutcome?): String {
        // A missing byeDPI leg gives no comparison at all rather than counting as a blocked leg.
        if (byeDpi == null) return "byedpi unavailable (no comparison)"
        val directClean = direct is FreezeOutcome.Clean
        val byeClean = byeDpi is FreezeOutcome.Clean
        // Order matters: once byeDPI is known to be non-null, the branches with a clean leg come
        // first, so the later branches only ever see two non-clean outcomes.
        return when {
            !directClean && byeClean -> "byedpi PENETRATES (direct blocked, byedpi clean)"
            directClean && byeClean -> "both clean (network not blocking)"
            directClean && !byeClean -> "byedpi degraded vs clean direct"
            // Checked only after every branch with a clean leg has been taken, so both legs are
            // non-clean here. The 429 test is a substring match on the failure reason text.
            direct.rateLimited() && byeDpi.rateLimited() ->
                "both 429 (our probe rate limiter, not a block — diagnostic artifact)"
            else -> "both blocked (byedpi does not help here)"
        }
    }

    /** True when the outcome is a failure whose reason mentions HTTP 429. */
    private fun FreezeOutcome.rateLimited(): Boolean =
        this is FreezeOutcome.Failed && reason.contains("429")

    data class DiagResult(
        val ok: Boolean,
        val label: String,
        val payload: DiagnosticPayload? = null,
    ) {
        companion object {
            fun ok(label: String, payload: DiagnosticPayload? = null) = DiagResult(true, label, payload)

            fun fail(label: String, payload: DiagnosticPayload? = null) = DiagResult(false, label, payload)
        }
    }

    data class VerdictInputs(
        val dohDegraded: Boolean,
        val freezePresent: Boolean,
        val originUnreachable: Boolean,
        val controlClass: ControlComparison.Classification,
        val perFlowResets: Boolean,
        val perFlowPersists: Boolean,
        val byeDpiPenetrates: Boolean,
        val routerStuckOnDirect: Boolean,
        val webSocketDown: Boolean,
    )
}
