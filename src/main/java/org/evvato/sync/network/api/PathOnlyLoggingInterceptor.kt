package org.evvato.sync.network.api

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs the request method, path and encoded query, the response code and the duration.
 * Headers and bodies are never logged.
 *
 * Example log:
 *   POST /v1/groups/abc123/messages/pull -> 200 (148ms)
 */
class PathOnlyLoggingInterceptor : Interceptor {
    companion object {
        private const val TAG = "HTTP"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val start = System.nanoTime()

        val response = try {
            chain.proceed(req)
        } catch (t: Throwable) {
            // Integer division truncates, so 1_999_999 ns logs as 1ms.
            val ms = (System.nanoTime() - start) / 1_000_000
            Log.w(TAG, "${req.method} ${req.url.encodedPath} -> threw after ${ms}ms")
            // Rethrows the same throwable, so callers see the original failure. Only the path is
            // logged here, without the query.
            throw t
        }

        val ms = (System.nanoTime() - start) / 1_000_000
        val path = buildString {
            append(req.url.encodedPath)
            val q = req.url.encodedQuery
            // A missing or empty query adds no '?'.
            if (!q.isNullOrEmpty()) append('?').append(q)
        }

        Log.d(TAG, "${req.method} $path -> ${response.code} (${ms}ms)")
        return response
    }
}
