/*
 * Sends a HEAD request to the health endpoint through probeClient; any thrown exception or non-2xx
 * response yields false.
 */
package org.evvato.sync.network.router

import okhttp3.Request

private suspend fun DetectorImpl.measureThrottleRttOk(): Boolean {
    return runCatching {
        val req = Request.Builder()
            .url("https://sync.example/api/health")
            .head()
            .build()
        probeClient.newCall(req).execute().use { it.isSuccessful }
    }.getOrElse { false }
}
