package org.evvato.sync.network.http

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import org.evvato.sync.BuildConfig
import org.evvato.sync.network.api.HttpMessengerApi

/**
 * Log tag for this file's messages, kept separate from the messenger's tag so their output can be
 * filtered apart.
 */
private const val TAG = "OversizeFetcher"

/** Fetches the body of a polled message that arrived marked oversize. */
@Singleton
class OversizeMessageFetcher @Inject constructor(
    private val api: HttpMessengerApi,
) {
    /** The whole payload, or null when it could not be fetched in full (the message stays queued). */
    suspend fun fetch(messageId: String, size: Long): String? = try {
        val bytes = api.fetchMessageBody(messageId).bytes()
        if (bytes.size.toLong() == size) String(bytes, Charsets.UTF_8) else null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (BuildConfig.DEBUG) Log.w(TAG, "fetch id=$messageId failed: ${e.message}")
        null
    }
}
