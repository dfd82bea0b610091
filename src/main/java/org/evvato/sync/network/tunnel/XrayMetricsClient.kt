package org.evvato.sync.network.tunnel

import android.util.Log
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Polls the Xray metrics endpoint and turns its raw counters + observatory report into
 * [MetricsSnapshot]s.
 *
 * Endpoints served by Xray on the configured port:
 *  - `/debug/vars`   — JSON with a `stat` array; per-outbound byte counters are named
 *    `outbound>>><tag>>>>traffic>>>uplink` / `downlink`.
 *  - `/observatory`  — `{ "outbounds": { "<tag>": { "alive": bool, "delay": ms } } }`.
 *
 * The polling coroutine is launched on the caller's provided [CoroutineScope].
 */
class XrayMetricsClient(
    private val metricsPort: Int,
    private val scope: CoroutineScope,
) {
    /**
     * replay = 1 hands a new subscriber the latest snapshot at once, and the spare buffer lets
     * emit() go on without waiting for slow collectors.
     */
    private val _snapshots = MutableSharedFlow<MetricsSnapshot>(replay = 1, extraBufferCapacity = 8)
    val snapshots: SharedFlow<MetricsSnapshot> = _snapshots.asSharedFlow()

    private val http = OkHttpClient.Builder()
        .callTimeout(Duration.ofSeconds(2))
        .build()

    private var pollJob: Job? = null

    fun start() {
        // Calling start() again while polling is already running does nothing, so two loops never
        // run at once.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (true) {
                // The delay comes before the first poll, so the first snapshot arrives about 5000
                // ms after start().
                delay(POLL_INTERVAL_MS)
                // A failed poll, including a JSON parse error, is logged and the loop goes on;
                // only cancellation ends it.
                runCatching { pollOnce() }
                    .onFailure { Log.w(TAG, "metrics poll failed: ${it.message}") }
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun pollOnce() = withContext(Dispatchers.IO) {
        // If either fetch fails, nothing is emitted, so subscribers keep the last snapshot instead
        // of getting one with half its data.
        val statsBody = fetch("http://127.0.0.1:$metricsPort/debug/vars") ?: return@withContext
        val observatoryBody = fetch("http://127.0.0.1:$metricsPort/observatory") ?: return@withContext
        val snap = parse(statsBody, observatoryBody, System.currentTimeMillis())
        _snapshots.emit(snap)
    }

    private fun fetch(url: String): String? {
        val req = Request.Builder().url(url).get().build()
        return runCatching {
            // A non-2xx status, a missing body or any exception, such as the 2-second call
            // timeout, all come back as null.
            http.newCall(req).execute().use { r -> if (r.isSuccessful) r.body?.string() else null }
        }.getOrNull()
    }

    companion object {
        private const val POLL_INTERVAL_MS = 5000L
        private const val TAG = "XrayMetricsClient"

        fun parse(stats: String, observatory: String, nowMs: Long): MetricsSnapshot {
            // ── /debug/vars → per-tag byte counters ────────────────────────────────────────────
            val statsJson = org.json.JSONObject(stats)
            val outbounds = LinkedHashMap<String, OutboundStats>()

            // Counters are keyed as
            //   "stat" : [ {"name": "outbound>>>proxy-1>>>traffic>>>uplink", "value": "123"}, ... ]
            val statArr = statsJson.optJSONArray("stat")
            val perTag = LinkedHashMap<String, MutableMap<String, Long>>()
            if (statArr != null) {
                for (i in 0 until statArr.length()) {
                    val s = statArr.getJSONObject(i)
                    val name = s.getString("name")
                    val parts = name.split(">>>")
                    // Only four-part names of the form outbound>>>tag>>>traffic>>>direction are
                    // kept; any other stat entry is skipped, and a tag holding ">>>" splits into
                    // extra parts and is dropped.
                    if (parts.size == 4 && parts[0] == "outbound" && parts[2] == "traffic") {
                        val tag = parts[1]
                        val direction = parts[3]
                        // A missing or non-numeric value counts as 0 rather than failing the whole
                        // parse.
                        val value = s.optString("value", "0").toLongOrNull() ?: 0L
                        perTag.getOrPut(tag) { mutableMapOf() }[direction] = value
                    }
                }
            }

            // ── /observatory → alive + delay, merged onto perTag counters ──────────────────────
            val obsJson = org.json.JSONObject(observatory)
            // With no "outbounds" object, only tags that have traffic counters are reported, all
            // with alive = false.
            val obsOuts = obsJson.optJSONObject("outbounds") ?: org.json.JSONObject()
            val alive = LinkedHashSet<String>()
            for (tag in obsOuts.keys()) {
                val o = obsOuts.getJSONObject(tag)
                val isAlive = o.optBoolean("alive", false)
                if (isAlive) alive.add(tag)
                val traffic = perTag[tag]
                outbounds[tag] = OutboundStats(
                    uplinkBytes = traffic?.get("uplink") ?: 0L,
                    downlinkBytes = traffic?.get("downlink") ?: 0L,
                    // A negative delay means unknown; surface as null.
                    latencyMs = o.optLong("delay", -1L).takeIf { it >= 0L },
                    alive = isAlive,
                )
            }
            // Outbounds that have traffic but didn't appear in observatory: include with alive=false.
            for ((tag, traffic) in perTag) {
                // Observatory entries come first, so a tag seen by both sources keeps its delay
                // and alive flag from the observatory.
                if (tag !in outbounds) {
                    outbounds[tag] = OutboundStats(
                        uplinkBytes = traffic["uplink"] ?: 0L,
                        downlinkBytes = traffic["downlink"] ?: 0L,
                        latencyMs = null,
                        alive = false,
                    )
                }
            }

            // The outbound with the most cumulative uplink bytes is our best "active" proxy.
            val active = outbounds.entries.maxByOrNull { it.value.uplinkBytes }?.takeIf { it.value.uplinkBytes > 0 }?.key

            // active is null when there are no outbounds or every uplink counter is 0.
            return MetricsSnapshot(nowMs, active, alive, outbounds)
        }
    }
}
