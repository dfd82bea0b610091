/*
 * Resolves a fixed host list in the background and records how long each lookup took. One IO
 * coroutine starts a child async per host; each child writes its elapsed milliseconds into the
 * shared concurrent map, negated on failure. The parent waits up to the timeout for all children
 * and then cancels any still running.
 */
package org.evvato.sync.network

import android.util.Log
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.evvato.sync.util.LogRedact

/** Best-effort background DNS prewarm for host pools. No IP hardcoding. */
object DnsPrewarm {

    private const val TAG = "DnsPrewarm"
    private const val TIMEOUT_MS = 3000L

    private val _lastTimings = ConcurrentHashMap<String, Long>()

    /** host → resolution time ms (negative = failed). Filled as each host resolves. */
    val lastTimings: Map<String, Long> get() = _lastTimings

    private val HOSTS = listOf(
        "sync.host-a.example",
        "relay.host-a.example",
        "tn.host-b.example",
        "tn.host-c.example",
        "tn.host-d.example",
    )

    /** Fire-and-forget: resolves each host within [TIMEOUT_MS]; failure messages are redacted via [LogRedact]. */
    fun prewarm(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            val jobs = run {
                HOSTS.mapIndexed { idx, host ->
                    async {
                        // Logs name hosts by position, so the first host appears as host_1 and
                        // hostnames stay out of log lines.
                        val tag = "host_${idx + 1}"
                        val t0 = System.currentTimeMillis()
                        try {
                            InetAddress.getAllByName(host)
                            // A lookup that ends after its job was cancelled records no timing and
                            // logs nothing.
                            if (!isActive) return@async
                            val d = System.currentTimeMillis() - t0
                            _lastTimings[host] = d
                            Log.d(TAG, "resolved $tag in ${d}ms")
                        } catch (e: Exception) {
                            if (!isActive) return@async
                            val d = System.currentTimeMillis() - t0
                            // A failure after 120 ms is stored as -120.
                            _lastTimings[host] = -d
                            Log.d(TAG, "failed $tag after ${d}ms: ${LogRedact.redact(e.message)}")
                        }
                    }
                }
            }
            // Waiting finishes within the timeout and yields Unit, so nothing is cancelled; on
            // timeout it yields null and the elvis branch cancels every job.
            withTimeoutOrNull(TIMEOUT_MS) { jobs.forEach { it.await() } }
                ?: jobs.forEach { it.cancel() }
        }
    }
}
