package org.evvato.sync.network.router

import android.util.Log
import dagger.Lazy
import java.io.InterruptedIOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evvato.sync.network.DohResolver
import org.evvato.sync.util.LogRedact

/**
 * Default [FreezeProbe]: hits the freeze-probe endpoint through
 * a fresh OkHttp client, optionally routed over a local SOCKS port,
 * streams up to [PROBE_BYTES] bytes through it, and watches for a
 * long zero-progress stall on the data path.
 *
 * The probe always closes the response and shuts down the OkHttp
 * client's executor and connection pool in a `finally`.
 */
@Singleton
class OkHttpFreezeProbe @Inject constructor(
    // Resolved only when a probe actually runs.
    private val dohResolver: Lazy<DohResolver>,
) : FreezeProbe {

    /**
     * Hop to the IO dispatcher because execute() and the stream reads below block the calling
     * thread.
     */
    override suspend fun probe(socksPort: Int?, timeoutMs: Long): FreezeOutcome = withContext(Dispatchers.IO) {
        val proxy = if (socksPort == null) {
            Proxy.NO_PROXY
        } else {
            // The SOCKS listener is expected on loopback, so only the port varies between callers.
            Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        }
        // The connect phase is bounded by the caller's timeout.
        val client = OkHttpClient.Builder()
            .proxy(proxy)
            .dns(dohResolver.get())
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            // A per-read ceiling too, so a stream that stops delivering bytes
            // times out on its own instead of pinning the thread.
            .readTimeout(STALL_NO_PROGRESS_MS, TimeUnit.MILLISECONDS)
            // Probe is one-shot per invocation — no retries.
            .retryOnConnectionFailure(false)
            .build()
        val request = Request.Builder()
            .url(PROBE_URL)
            .get()
            .build()
        try {
            // use closes the response, and with it the body stream, on every exit path, including
            // the early returns inside this block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext FreezeOutcome.Failed("http ${response.code}")
                }
                // Any non-2xx status ends the probe here, before any bytes are classified.
                val body = response.body ?: return@withContext FreezeOutcome.Failed("no body")
                // Snapshot the byte-stream + a deadline so the
                // reads are bounded regardless of network state.
                val source = body.byteStream()
                val buf = ByteArray(FreezeProbe.READ_BUFFER_BYTES)
                // The deadline starts after the response headers arrive, so connecting and
                // streaming can together take up to about twice timeoutMs.
                val deadlineAtMs = System.currentTimeMillis() + timeoutMs

                // Reads stop at the deadline, at the end of the stream, or when
                // the no-progress watchdog fires. Empty reads count as no progress.
                classifyStall(
                    stream = object : ByteStream {
                        override suspend fun readChunk(): Int {
                            // A read timeout surfaces as SocketTimeoutException, a subclass of
                            // InterruptedIOException, so a 3 s silent read counts as a zero-byte
                            // read and feeds the stall watchdog instead of aborting.
                            return try { source.read(buf) } catch (_: InterruptedIOException) { 0 }
                        }
                    },
                    total = PROBE_BYTES.toLong(),
                    deadlineAtMs = deadlineAtMs,
                    clock = System::currentTimeMillis,
                )
            }
        } catch (ce: CancellationException) {
            // Cancellation must propagate.
            throw ce
        } catch (t: Throwable) {
            // The throwable is redacted before logging.
            Log.w(TAG, "freeze probe error: ${LogRedact.redact(t)}")
            // Only the exception's class name goes into the outcome; its message is never carried
            // there.
            FreezeOutcome.Failed(t.javaClass.simpleName)
        } finally {
            // Release the client's dispatcher threads and pooled connections.
            runCatching { (client.dispatcher.executorService).shutdown() }
            // Drop pooled connections so no socket from this one-shot client outlives the probe.
            runCatching { client.connectionPool.evictAll() }
        }
    }

    companion object {
        private const val TAG = "OkHttpFreezeProbe"
        /**
         * The bytes query parameter asks for 32768 bytes, the same count as PROBE_BYTES.
         */
        private val PROBE_URL = System.getProperty("sync.probe.freezeUrl", "https://hub.example/api/probe/stream?bytes=32768")
        /**
         * Minimum bytes received for a truncated or stalled stream to
         * count as a freeze signal rather than a transport drop.
         */
        private const val TRUNCATION_THRESHOLD = 15_360
        /**
         * Bytes requested from the probe endpoint; receiving all of them
         * means the path is clean.
         */
        private const val PROBE_BYTES = 32 * 1024
        /**
         * No-progress watchdog. If we don't see a single byte
         * for this many ms in a row we conclude the bucket has
         * frozen.
         */
        private const val STALL_NO_PROGRESS_MS = 3_000L
    }

    /**
     * A suspending byte stream read chunk by chunk.
     */
    internal interface ByteStream {
        /** Read into the caller's buffer; returns bytes read, 0 = no
         *  progress this call, negative = end of stream. */
        suspend fun readChunk(): Int
    }

    /**
     * Stall classifier, factored out of the OkHttp plumbing.
     * Streams from [stream] until [total] bytes arrive, the [clock] passes
     * [deadlineAtMs], the stream ends, or [STALL_NO_PROGRESS_MS] elapses with
     * no byte progress.
     */
    internal suspend fun classifyStall(
        stream: ByteStream,
        total: Long,
        deadlineAtMs: Long,
        clock: () -> Long,
    ): FreezeOutcome {
        var received = 0L
        var lastProgressAtMs = clock()
        // No-progress time is measured with the clock rather than
        // counted per empty read.
        var noProgressMs = 0L
        while (received < total) {
            // The deadline is checked only between reads, so a blocked read can overrun it by up
            // to the read timeout.
            if (clock() >= deadlineAtMs) break
            val read = stream.readChunk()
            // Any negative return is treated as end of stream.
            if (read < 0) {
                // Stream ended early: at least TRUNCATION_THRESHOLD bytes =
                // freeze signal, below = transport drop.
                return if (received >= TRUNCATION_THRESHOLD) FreezeOutcome.Truncated(received)
                else FreezeOutcome.Failed("eof at ${received}B", received)
            }
            if (read == 0) {
                val now = clock()
                // Example: last progress at 1000 ms and now at 2500 ms adds 1500 ms. The clamp
                // keeps a clock that steps backwards from subtracting time.
                noProgressMs += (now - lastProgressAtMs).coerceAtLeast(0L)
                lastProgressAtMs = now
                // Partial-then-frozen: 3 s of no progress means the bucket
                // isn't just slow, it's stalled.
                if (received >= TRUNCATION_THRESHOLD && noProgressMs >= STALL_NO_PROGRESS_MS) {
                    return FreezeOutcome.Frozen(received)
                }
                continue
            }
            // Any positive read resets the watchdog completely.
            received += read
            lastProgressAtMs = clock()
            noProgressMs = 0L
        }
        return when {
            received >= total -> FreezeOutcome.Clean(received)
            received >= TRUNCATION_THRESHOLD -> FreezeOutcome.Clean(received) // ≥TRUNCATION clean
            else -> FreezeOutcome.Failed("timeout at ${received}B", received)
        }
    }
}
