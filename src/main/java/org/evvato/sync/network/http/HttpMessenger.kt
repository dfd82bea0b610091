/*
 * Wraps the HTTP messaging API so each call returns a Result, with failures mapped to
 * HttpMessengerException subtypes, and runs two long-poll loops, one for messages and one for call
 * signals. Each loop resumes from a cursor saved in SettingsRepository and passes what it
 * receives, in order, to a caller-supplied handler. Oversize messages get their bodies from
 * OversizeMessageFetcher before delivery, and only delivered message IDs are acked. A failed poll
 * waits out pollBackoffMs, and any successful poll resets the attempt count to zero. Cancelling
 * the returned Job stops a loop, because cancellation is rethrown and never wrapped.
 */
package org.evvato.sync.network.http

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.api.AckMessageIdsRequest
import org.evvato.sync.network.api.HttpMessengerApi
import org.evvato.sync.network.api.IncomingCallSignalDto
import org.evvato.sync.network.api.IncomingMessageDto
import org.evvato.sync.network.api.MessageAck
import org.evvato.sync.network.api.PollCallSignalsResponse
import org.evvato.sync.network.api.PollMessagesResponse
import org.evvato.sync.network.api.SendCallSignalRequest
import org.evvato.sync.network.api.SendMessageRequest
import retrofit2.HttpException

private const val TAG = "HttpMessenger"

@Singleton
class HttpMessenger @Inject constructor(
    private val api: HttpMessengerApi,
    private val settings: SettingsRepository,
    private val oversizeFetcher: OversizeMessageFetcher,
) {

    suspend fun send(req: SendMessageRequest): Result<MessageAck> =
        runCatchingHttp { api.sendMessage(req) }

    suspend fun pollMessages(cursor: String, timeoutSeconds: Int = DEFAULT_POLL_TIMEOUT_S): Result<PollMessagesResponse> =
        runCatchingHttp {
            // Clamps the timeout to 1..25 seconds, so 0 becomes 1 and 60 becomes 25.
            val safeTimeout = timeoutSeconds.coerceIn(1, MAX_POLL_TIMEOUT_S)
            api.pollMessages(cursor, safeTimeout)
        }

    suspend fun ackMessages(ids: List<String>): Result<Int> =
        runCatchingHttp { api.ackMessages(AckMessageIdsRequest(ids)).deleted }

    suspend fun sendCallSignal(req: SendCallSignalRequest): Result<Unit> =
        runCatchingHttp { api.sendCallSignal(req); Unit }

    suspend fun pollCallSignals(cursor: String, timeoutSeconds: Int = DEFAULT_POLL_TIMEOUT_S): Result<PollCallSignalsResponse> =
        runCatchingHttp {
            val safeTimeout = timeoutSeconds.coerceIn(1, MAX_POLL_TIMEOUT_S)
            api.pollCallSignals(cursor, safeTimeout)
        }

    fun startMessagePolling(
        scope: CoroutineScope,
        onMessage: suspend (IncomingMessageDto) -> Unit,
    ): Job = scope.launch {
        // The stored cursor is read only once, at launch. From then on the local copy is advanced
        // and saved after each non-empty batch. An empty batch returns early, so nothing is saved
        // and the loop polls again at once.
        var cursor = settings.getHttpMessageCursor()
        var backoffAttempt = 0
        while (isActive) {
            // Exceptions thrown by onMessage are not caught inside onSuccess, so a throwing
            // handler ends this polling coroutine.
            val result = pollMessages(cursor)
            result
                .onSuccess { resp ->
                    backoffAttempt = 0
                    if (resp.messages.isEmpty()) return@onSuccess
                    // Messages are delivered sequentially; oversize ones are fetched inline.
                    val handledIds = deliverBatch(resp.messages, onMessage)
                    cursor = resp.cursor  // server cursor advances regardless of ack
                    // The ack's Result is ignored, so a failed ack still lets the cursor be saved
                    // on the next line.
                    if (handledIds.isNotEmpty()) ackMessages(handledIds)
                    settings.setHttpMessageCursor(cursor)
                }
                .onFailure { e ->
                    backoffAttempt = handlePollFailure("message", e, backoffAttempt)
                }
        }
    }

    /**
     * Walk a polled batch, fetching oversize bodies inline. Returns the
     * subset of message IDs that were successfully delivered to [onMessage]
     * — that's what we ack. A oversize fetch failure leaves the message
     * queued on the server.
     */
    private suspend fun deliverBatch(
        messages: List<IncomingMessageDto>,
        onMessage: suspend (IncomingMessageDto) -> Unit,
    ): List<String> {
        val handled = ArrayList<String>(messages.size)
        for (msg in messages) {
            if (!msg.oversize) {
                onMessage(msg)
                handled.add(msg.id)
                continue
            }
            // Returns null unless the downloaded byte count exactly equals msg.size.
            val payload = oversizeFetcher.fetch(msg.id, msg.size)
            if (payload == null) {
                // Leave queued; it is not acked.
                if (BuildConfig.DEBUG) Log.w("HttpMessenger", "oversize id=${msg.id} assembly failed — leaving queued")
                continue
            }
            // Replace the marker with the assembled payload and deliver
            // through the same handler.
            val full = msg.copy(payload = payload, oversize = false, size = 0L)
            onMessage(full)
            handled.add(msg.id)
        }
        return handled
    }

    fun startCallSignalPolling(
        scope: CoroutineScope,
        onSignal: suspend (IncomingCallSignalDto) -> Unit,
    ): Job = scope.launch {
        var cursor = settings.getHttpCallSignalCursor()
        var backoffAttempt = 0
        while (isActive) {
            val result = pollCallSignals(cursor)
            result
                .onSuccess { resp ->
                    backoffAttempt = 0
                    if (resp.signals.isEmpty()) return@onSuccess
                    // Call signals are never acked, so saving the cursor after every handler has
                    // run is the only record of progress.
                    resp.signals.forEach { sig -> onSignal(sig) }
                    cursor = resp.cursor
                    settings.setHttpCallSignalCursor(cursor)
                }
                .onFailure { e ->
                    backoffAttempt = handlePollFailure("call", e, backoffAttempt)
                }
        }
    }

    /** Waits out the backoff for the given attempt and returns the next attempt number. */
    private suspend fun handlePollFailure(kind: String, e: Throwable?, attempt: Int): Int {
        val backoff = pollBackoffMs(attempt)
        if (BuildConfig.DEBUG) Log.w("HttpMessenger", "[$kind-poll] failure (${e?.message}); backoff ${backoff}ms")
        delay(backoff)
        // The count keeps growing, but pollBackoffMs clamps it, so attempts 3 and above all wait
        // the same time.
        return attempt + 1
    }

    /** Wrap a network call into a Result, mapping Retrofit/IO/HTTP errors to typed exceptions. */
    private inline fun <T> runCatchingHttp(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: HttpException) {
            Result.failure(classifyHttp(e))
        } catch (e: IOException) {
            Result.failure(HttpMessengerException.NetworkException(e))
        } catch (e: CancellationException) {
            // This catch must stay ahead of the Throwable catch, or cancellation would come back
            // as an UnknownException.
            throw e  // never wrap cancellation
        } catch (e: Throwable) {
            Result.failure(HttpMessengerException.UnknownException(e))
        }

    private fun classifyHttp(e: HttpException): HttpMessengerException {
        val code = e.code()
        // Reading the error body is guarded, so a failure while reading it leaves the body null
        // instead of replacing the HTTP error.
        val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        return when (code) {
            // Every other status, including other 4xx codes, becomes ServerException with the body
            // text. Auth errors drop the body.
            401, 403 -> HttpMessengerException.AuthException(code)
            else -> HttpMessengerException.ServerException(code, body)
        }
    }

    companion object {
        const val DEFAULT_POLL_TIMEOUT_S = 25
        /**
         * The default equals the cap, so default polls ask for the full 25 seconds.
         */
        const val MAX_POLL_TIMEOUT_S = 25
        const val BASE_BACKOFF_MS = 5_000L
        const val MAX_BACKOFF_MS = 30_000L
        const val MAX_BACKOFF_SHIFT = 3

        /** Exponential backoff after consecutive poll failures: 5s, 10s, 20s, 30s (capped). */
        internal fun pollBackoffMs(attempt: Int): Long {
            val shift = attempt.coerceIn(0, MAX_BACKOFF_SHIFT)
            // Worked example: attempt 3 gives 5000 shl 3 = 40000, which is capped to 30000.
            // Negative attempts are clamped to shift 0, giving 5000.
            val delayMs = BASE_BACKOFF_MS shl shift
            return delayMs.coerceAtMost(MAX_BACKOFF_MS)
        }
    }
}
