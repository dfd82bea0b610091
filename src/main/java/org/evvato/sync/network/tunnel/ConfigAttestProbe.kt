package org.evvato.sync.network.tunnel

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evvato.sync.network.api.ConfigAttestEndpointDto
import org.evvato.sync.network.api.ConfigAttestFieldDto
import org.evvato.sync.network.api.ConfigAttestRequest
import org.evvato.sync.network.api.ConfigAttestRequestEndpoint
import org.evvato.sync.network.api.ConfigAttestResponse
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.router.NetworkSlotSource

/**
 * Sends the fingerprints of the local config to the server for attestation and turns
 * the answer into per-endpoint verdicts.
 *
 * Every failure mode (no endpoints, call failure, `ok` false, empty answer) fails open
 * to [Status.INDETERMINATE] with the fixed [SAFE_RETRY_COPY]; it is never reported
 * as DRIFT.
 *
 * @property config the config the local fingerprints are computed from.
 */
@Singleton
class ConfigAttestProbe @Inject constructor(
    private val config: TunnelConfig,
    private val api: SyncApi,
    private val networkSlotSource: NetworkSlotSource,
) {

    /** Per-endpoint config-conformance verdict. */
    enum class Status { MATCH, DRIFT, INDETERMINATE }

    /** One field's slice of the verdict. */
    data class FieldVerdict(
        val field: String,
        val status: Status,
        val driftKind: String? = null,
        val reason: String? = null,
    )

    /**
     * One endpoint's verdict, built from the wire's `rollup`.
     *
     * @property endpointId the endpoint handle.
     * @property status the rollup verdict.
     * @property indeterminateReason the witness reason (or the first indeterminate field's
     *   reason) on INDETERMINATE. Null otherwise.
     * @property userCopy the sanitized, user-safe copy.
     * @property fields per-field verdicts.
     */
    data class EndpointVerdict(
        val endpointId: String,
        val status: Status,
        val indeterminateReason: String?,
        val userCopy: String,
        val fields: List<FieldVerdict>,
    )

    /**
     * The whole-run result. [reachable] is false on any fail-open path. [rollup] is
     * DRIFT if any endpoint drifted, else MATCH only when reachable and every endpoint
     * matched, else INDETERMINATE.
     */
    data class ConfigAttestVerdict(val endpoints: List<EndpointVerdict>, val reachable: Boolean) {
        val rollup: Status
            get() = when {
                // DRIFT wins over everything, even when unreachable, so a single drifted endpoint
                // is never masked by others being indeterminate.
                endpoints.any { it.status == Status.DRIFT } -> Status.DRIFT
                // An empty endpoint list never yields MATCH; all() alone would be true on an empty
                // list.
                reachable && endpoints.isNotEmpty() && endpoints.all { it.status == Status.MATCH } -> Status.MATCH
                else -> Status.INDETERMINATE
            }
    }

    private var lastRunAtMs: Long? = null
    private var lastSlot: String? = null

    /** Injectable clock for deterministic cooldown tests. */
    internal var clock: () -> Long = { System.currentTimeMillis() }

    /** Injectable server call; a shim in tests so no network is needed. */
    internal var apiCall: suspend (ConfigAttestRequest) -> ConfigAttestResponse =
        { req -> api.configAttest(req) }

    /**
     * Returns true when a fresh run is due: the slot changed since the last run, no run
     * has been recorded yet, or the cooldown window has elapsed.
     */
    @Synchronized
    fun shouldRun(): Boolean {
        val slot = networkSlotSource.current()
        // A slot change bypasses the cooldown even right after a run; before the first markRan
        // lastSlot is null, so any non-null slot is due.
        if (slot != lastSlot) return true
        val last = lastRunAtMs ?: return true
        // With MIN_INTERVAL_MS at 600000, a run recorded at 1000 is due again from clock 601000 on
        // the same slot. A clock going backwards makes the difference negative and keeps it not
        // due.
        return clock() - last >= MIN_INTERVAL_MS
    }

    /** Records that a run happened now, for cadence gating. */
    @Synchronized
    fun markRan() {
        // The slot is read again here rather than reusing the one shouldRun saw, so a slot change
        // between the two calls is recorded as already run.
        lastRunAtMs = clock()
        lastSlot = networkSlotSource.current()
    }

    /**
     * Runs the attestation on the IO dispatcher. Any failure of the call yields the
     * unreachable verdict instead of throwing.
     */
    suspend fun run(): ConfigAttestVerdict = withContext(Dispatchers.IO) {
        // No fingerprinted endpoints means nothing to attest; the fail-open verdict then carries
        // the single "?" placeholder endpoint.
        val request = buildRequest() ?: return@withContext unreachable(emptyList())
        val requestedIds = request.endpoints.map { it.id }
        // CancellationException is rethrown so that cancellation propagates; any other failure
        // returns the unreachable verdict.
        val response = runCatching { apiCall(request) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
            ?: return@withContext unreachable(requestedIds)
        return@withContext parse(response, requestedIds)
    }

    /** Builds the request from the config fingerprints; null when there is no endpoint. */
    internal fun buildRequest(): ConfigAttestRequest? {
        val fp = ConfigFingerprint.compute(config)
        if (fp.endpoints.isEmpty()) return null
        return ConfigAttestRequest(
            version = config.version,
            fpVersion = fp.version,
            endpoints = fp.endpoints.map {
                // configGen is forwarded per endpoint so the server can compare against the
                // matching generation.
                ConfigAttestRequestEndpoint(id = it.id, fields = it.fields, configGen = it.configGen)
            },
        )
    }

    /** Parses the wire response, branching on `ok` / `endpoints`. */
    internal fun parse(response: ConfigAttestResponse, requestedIds: List<String>): ConfigAttestVerdict {
        if (!response.ok || response.endpoints.isEmpty()) {
            // ok:false or no endpoint verdicts: treated as unreachable, never as DRIFT.
            return unreachable(requestedIds)
        }
        // Verdicts follow the server's endpoint list, so unrequested ones may appear; requested
        // endpoints the server omits are added below as INDETERMINATE.
        val endpoints = response.endpoints.map { ev ->
            val status = statusOf(ev.rollup)
            EndpointVerdict(
                endpointId = ev.endpointId,
                status = status,
                indeterminateReason = if (status == Status.INDETERMINATE) {
                    // The witness reason takes precedence; only when it is null is the first field
                    // whose status folds to INDETERMINATE used, and the result may still be null.
                    ev.witnessReason ?: ev.fields.firstOrNull { statusOf(it.status) == Status.INDETERMINATE }?.reason
                } else null,
                userCopy = sanitizeUserCopy(ev.userCopy, status),
                fields = ev.fields.map { FieldVerdict(it.field, statusOf(it.status), it.driftKind, it.reason) },
            )
        }
        val attestedIds = endpoints.map { it.endpointId }.toSet()
        val missing = requestedIds.filter { it !in attestedIds }.map {
            EndpointVerdict(it, Status.INDETERMINATE, REASON_UNREACHABLE, SAFE_RETRY_COPY, emptyList())
        }
        // reachable is true here even if every endpoint came back INDETERMINATE, so rollup can
        // still be MATCH when all endpoints match.
        return ConfigAttestVerdict(endpoints + missing, reachable = true)
    }

    /** The uniform fail-open verdict: every requested endpoint INDETERMINATE, not reachable. */
    internal fun unreachable(endpointIds: List<String>): ConfigAttestVerdict =
        ConfigAttestVerdict(
            endpoints = endpointIds.ifEmpty { listOf("?") }.map {
                // Fields are empty because no per-field data exists on a fail-open path.
                EndpointVerdict(it, Status.INDETERMINATE, REASON_UNREACHABLE, SAFE_RETRY_COPY, emptyList())
            },
            reachable = false,
        )

    companion object {
        /** Per-slot cooldown: 10 minutes between runs on an unchanged slot. */
        const val MIN_INTERVAL_MS = 10 * 60_000L

        /** The fixed fail-open user copy. */
        const val SAFE_RETRY_COPY = "Couldn't verify config right now - will retry."

        /** The fail-open reason carried in the verdict. */
        const val REASON_UNREACHABLE = "attest_unreachable"

        /** Tokens a passed-through user copy must never contain. */
        private val FORBIDDEN_SUBSTRINGS = listOf(
            "healthy", "health", "censor", "blocked", "block", "clean", "connected",
        )

        /** Maps a wire status/rollup to [Status]; any unknown value folds to INDETERMINATE. */
        private fun statusOf(raw: String): Status = when (raw.trim().uppercase()) {
            "MATCH" -> Status.MATCH
            "DRIFT" -> Status.DRIFT
            else -> Status.INDETERMINATE
        }

        /**
         * Validates the wire `user_copy`. INDETERMINATE always renders [SAFE_RETRY_COPY].
         * On MATCH/DRIFT the copy is passed through only when it is not blank and carries
         * none of [FORBIDDEN_SUBSTRINGS]; otherwise a neutral fallback is used.
         */
        internal fun sanitizeUserCopy(raw: String, status: Status): String {
            if (status == Status.INDETERMINATE) return SAFE_RETRY_COPY
            // Matching is a lowercase substring test, so any word containing a forbidden token,
            // such as "unblocked", also forces the fallback.
            val safe = raw.isNotBlank() && FORBIDDEN_SUBSTRINGS.none { raw.lowercase().contains(it) }
            if (safe) return raw
            return when (status) {
                Status.MATCH -> "Config verified."
                Status.DRIFT -> "Config check failed - diagnostics sent."
                // Unreachable, since INDETERMINATE returned above; it keeps the when exhaustive.
                Status.INDETERMINATE -> SAFE_RETRY_COPY
            }
        }
    }
}
