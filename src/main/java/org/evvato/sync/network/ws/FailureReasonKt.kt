/*
 * Maps a failure Throwable to a FailureReason, whose backoffMultiplier scales the reconnect delay
 * ceiling; exception types are checked first, and only then the message text.
 */
@file:JvmName("FailureReasonKt")

package org.evvato.sync.network.ws

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

/** Classify a WebSocket failure into a [FailureReason]. */
fun classifyFailure(t: Throwable?): FailureReason {
    if (t == null) return FailureReason.Unknown
    return when {
        t is UnknownHostException -> FailureReason.NetworkError
        t is ConnectException -> FailureReason.NetworkError
        t is SocketTimeoutException -> FailureReason.NetworkError
        // SSLHandshakeException is a subclass of IOException, so it must be tested before the
        // IOException branch or it would come out as NetworkError.
        t is SSLHandshakeException -> FailureReason.HandshakeError
        t is IOException -> FailureReason.NetworkError
        // Only non-IO throwables reach this check: a message such as "HTTP 503" gives
        // ServerOverload, while a null message makes the comparison false and falls to Unknown.
        t.message?.let { msg ->
            msg.contains("503") || msg.contains("502") || msg.contains("504") ||
                msg.contains("rate limit", ignoreCase = true)
        } == true -> FailureReason.ServerOverload
        else -> FailureReason.Unknown
    }
}
