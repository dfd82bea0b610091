package org.evvato.sync.network.relay

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.evvato.sync.core.resilientScope
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.network.ws.WsManager

/**
 * Production [WsRelayChannel.WsSender] impl. Correlates ack-bearing
 * responses via a `ConcurrentHashMap<key, CompletableDeferred<JsonObject>>`
 * populated here and completed when the subscriber observes the matching
 * inbound frame.
 *
 * Correlation keys:
 *  - `relay_push`     → `blob_id` (server echoes it on `relay_push_ack`).
 *  - `relay_pull_req` → literal `"__pull__"` sentinel — only one pull in
 *                       flight at a time, enforced by [pullMutex].
 *  - `relay_ack`      → no reply expected; this class calls
 *                       [WsManager.sendJson] and returns an empty
 *                       [JsonObject] without registering a deferred.
 *
 * Subscriber lifecycle: a single scope-local coroutine collects from
 * [WsManager.relayFrames] and routes incoming `relay_push_ack` /
 * `relay_pull_res` frames by type. Unknown types are ignored. No explicit
 * teardown hook is exposed.
 *
 * Mutex note: `Mutex.withLock` on `relay_pull_req` ensures only ONE pull
 * is in flight — two pulls racing would both correlate to the same
 * `"__pull__"` deferred.
 *
 * Ack timeout: 30 s per ack. If exceeded, removes the pending entry and
 * throws an [IllegalStateException] with message `"ack_timeout"`.
 */
@Singleton
public class WsSenderImpl @Inject constructor(
    private val wsManager: WsManager,
) : WsRelayChannel.WsSender {

    private val ackTimeoutMs: Long = DEFAULT_ACK_TIMEOUT_MS

    private val scope = resilientScope(Dispatchers.IO, "WsSenderImpl")

    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()
    private val pullMutex = Mutex()

    // Diagnostic counters for ack correlation, reported in the logs below.
    private val pushesSeen = AtomicLong(0)
    private val acksMatched = AtomicLong(0)
    private val acksUnmatched = AtomicLong(0)
    private val acksTimedOut = AtomicLong(0)

    // Buffer for relay_pull_res frames that arrive when no pull() has a
    // pending deferred registered, e.g. a response that lands after the
    // caller's pull deadline has already fired. Without this buffer such a
    // late pull_res would be dropped along with the events it carried.
    // drainPendingPullFrames() hands the buffered frames to the caller.
    //
    // Cap: most-recent 64 frames. Overflow drops the OLDEST.
    private val pendingPullFrames = ConcurrentLinkedQueue<JsonObject>()
    /**
     * Counts every buffered frame since start, including ones later dropped or drained; used only
     * for logging.
     */
    private val pendingPullCount = AtomicLong(0)

    /**
     * Emits Unit each time a relay_pull_res frame arrived but no one was
     * waiting for it. Consumers collect this flow and drain the buffer to
     * absorb the late events without needing to issue a new pull().
     *
     * The signal itself carries no payload; it's a "there's stuff to look
     * at" nudge.
     */
    private val _unsolicitedPullNotifications =
        MutableSharedFlow<Unit>(
            replay = 0,
            extraBufferCapacity = 8,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    public val unsolicitedPullNotifications: SharedFlow<Unit> =
        _unsolicitedPullNotifications.asSharedFlow()

    /**
     * Returns + clears the buffer of recently-buffered relay_pull_res
     * frames, so a late-arriving pull_res from a previous timed-out
     * request can still be processed.
     */
    override fun drainPendingPullFrames(): List<JsonObject> {
        // Fast path that avoids allocating a list when nothing is buffered.
        if (pendingPullFrames.isEmpty()) return emptyList()
        val drained = ArrayList<JsonObject>(pendingPullFrames.size)
        // Polls until null instead of trusting the size read above, since frames can be added or
        // removed concurrently by the collector.
        while (true) {
            drained.add(pendingPullFrames.poll() ?: break)
        }
        return drained
    }

    // Signals when the subscriber coroutine has registered with wsManager.relayFrames.
    // sendInternal() waits on this before writing a frame, otherwise a
    // replay=0 flow could drop the reply because no one was collecting yet.
    @PublishedApi
    internal val collectorReady: CompletableDeferred<Unit> = CompletableDeferred()

    init {
        scope.launch {
            wsManager.relayFrames
                .onSubscription {
                    // Fires once the collector is subscribed; complete() only
                    // resumes waiting senders and does not suspend here.
                    if (!collectorReady.isCompleted) {
                        collectorReady.complete(Unit)
                        Log.i(TAG, "relayFrames subscriber registered")
                    }
                }
                .collect { frame ->
                    // Catch all non-cancellation throwables so a single bad
                    // inbound frame doesn't kill the collector.
                    try {
                        routeInbound(frame)
                    } catch (ce: CancellationException) {
                        // Coroutine cancellation must propagate.
                        throw ce
                    } catch (t: Throwable) {
                        // Rethrowing here ends the collector coroutine, so no further acks are
                        // routed and later sends only end with ack_timeout.
                        if (isStorageRecoveryDeferred(t)) {
                            // Storage-recovery signals are propagated.
                            throw t
                        }
                        Log.e(
                            "WsSenderImpl",
                            "relay frame routing threw — surviving",
                            t,
                        )
                    }
                }
        }
    }

    internal fun routeInbound(frame: JsonObject) {
        // Frames without a string type are dropped silently; the collector must never throw on
        // malformed input.
        val type = frame["type"]?.jsonPrimitive?.content ?: return
        when (type) {
            "relay_push_ack" -> {
                // An ack without blob_id cannot be correlated and is ignored without counting as
                // unmatched.
                val blobId = frame["blob_id"]?.jsonPrimitive?.content ?: return
                val d = pending.remove(blobId)
                if (d != null) {
                    d.complete(frame)
                    acksMatched.incrementAndGet()
                    // Only the first 8 characters of the blob_id are logged, enough to tell
                    // entries apart in the logs.
                    Log.d(TAG, "ack matched blob_id=${blobId.take(8)} matched=${acksMatched.get()} timed_out=${acksTimedOut.get()}")
                } else {
                    acksUnmatched.incrementAndGet()
                    Log.w(TAG, "ack with no pending deferred: blob_id=${blobId.take(8)} unmatched=${acksUnmatched.get()} pending_keys=${pending.size}")
                }
            }
            "relay_pull_res" -> {
                // remove() rather than get() so exactly one pull_res completes a given deferred;
                // any later duplicate falls into the buffer.
                val d = pending.remove(PULL_KEY)
                if (d != null) {
                    d.complete(frame)
                    Log.d(TAG, "pull_res matched")
                } else {
                    // No pull() is waiting for this answer. Buffer the frame
                    // (bounded) so the next pull() can drain it.
                    if (pendingPullFrames.size >= MAX_BUFFERED_PULL_FRAMES) {
                        pendingPullFrames.poll()  // drop oldest
                        Log.w(TAG, "pending pull buffer overflow — dropped oldest")
                    }
                    pendingPullFrames.offer(frame)
                    pendingPullCount.incrementAndGet()
                    // INFO rather than WARN: the buffered frame is preserved
                    // for the next pull(), so no data is lost.
                    Log.i(TAG, "pull_res unsolicited — buffered for next pull(); pending=${pendingPullFrames.size} total_unsolicited=${pendingPullCount.get()}")
                    // tryEmit never suspends the collector; with 8 slots and DROP_OLDEST, a burst
                    // of notifications collapses, which is harmless because each one only signals
                    // that the buffer is non-empty.
                    _unsolicitedPullNotifications.tryEmit(Unit)
                }
            }
            // Unknown frame types: ignore.
        }
    }

    override suspend fun send(frame: JsonObject): JsonObject {
        val type = frame["type"]?.jsonPrimitive?.content
            ?: error("send: frame has no type")
        // relay_ack skips the collector-ready wait and ignores the sendJson result, so a
        // disconnected socket is not reported to the caller.
        if (type == "relay_ack") {
            // Fire-and-forget ack — no reply expected.
            wsManager.sendJson(frame)
            return EMPTY_ACK
        }
        // relay_pull_req additionally serialises via pullMutex.
        if (type == "relay_pull_req") {
            // Only pulls take the lock; pushes are keyed by distinct blob_id values and run
            // concurrently. The lock is held across the whole ack wait, so a second pull can be
            // delayed by up to 30 s plus the 2 s readiness wait.
            return pullMutex.withLock { sendInternal(frame, type) }
        }
        return sendInternal(frame, type)
    }

    private suspend fun sendInternal(frame: JsonObject, type: String): JsonObject {
        // Wait for the subscriber to register before writing the frame. Prevents
        // the replay=0 drop window. On timeout, fall through and attempt the
        // send anyway.
        val ready = withTimeoutOrNull(2_000) { collectorReady.await() }
        if (ready == null) {
            Log.w(TAG, "collector not ready within 2s — sending anyway")
        }
        val key = correlationKey(frame, type)
        val deferred = CompletableDeferred<JsonObject>()
        // Registered before sendJson so an ack that arrives immediately after the write still
        // finds its deferred. A second in-flight push with the same blob_id overwrites this entry,
        // and only the later caller can be completed.
        pending[key] = deferred
        val pushIdx = pushesSeen.incrementAndGet()
        Log.d(TAG, "push begin idx=$pushIdx type=$type key=${key.take(8)} pending_size=${pending.size}")
        try {
        val sent = wsManager.sendJson(frame)
        // A failed write never reaches the server, so the key is dropped at once instead of
        // waiting out the full ack timeout.
        if (!sent) {
            pending.remove(key)
            error("ws_not_connected")
        }
        // The entry is removed before throwing so a late ack finds no deferred; routeInbound then
        // counts it as unmatched for a push, or buffers it for a pull.
        val result = withTimeoutOrNull(ackTimeoutMs) { deferred.await() }
        return result ?: run {
            pending.remove(key)
            acksTimedOut.incrementAndGet()
            Log.w(TAG, "ack_timeout idx=$pushIdx key=${key.take(8)} matched=${acksMatched.get()} unmatched=${acksUnmatched.get()} timed_out=${acksTimedOut.get()}")
            error("ack_timeout")
        }
        } finally {
            // Drops only this caller's entry, so a newer push with the same key keeps its own.
            pending.remove(key, deferred)
        }
    }

    /**
     * relay_ack never reaches this point; any other type throws before anything is written to the
     * socket.
     */
    private fun correlationKey(frame: JsonObject, type: String): String = when (type) {
        "relay_push" ->
            frame["blob_id"]?.jsonPrimitive?.content
                ?: error("relay_push: missing blob_id")
        "relay_pull_req" -> PULL_KEY
        else -> error("unknown frame type for correlation: $type")
    }

    public companion object {
        /**
         * Shared by every pull; correctness depends on pullMutex keeping only one pull registered
         * at a time.
         */
        private const val PULL_KEY: String = "__pull__"

        public const val DEFAULT_ACK_TIMEOUT_MS: Long = 30_000

        private const val TAG = "WsSenderImpl"

        // Upper bound on buffered late-arrival relay_pull_res frames.
        private const val MAX_BUFFERED_PULL_FRAMES = 64

        /**
         * Shared immutable instance returned for fire-and-forget acks; callers get no server
         * fields from it.
         */
        private val EMPTY_ACK: JsonObject = JsonObject(emptyMap())
    }
}
