package org.evvato.sync.network.telemetry.anon

import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AnonTelemetryUploader(
    private val baseUrl: String,
    private val clientProvider: () -> OkHttpClient,
) {
    private val media = "application/octet-stream".toMediaType()
    private val windowStart = AtomicLong(0L)
    private var sentInWindow = 0

    // At most 6 uploads per one-hour window.
    @Synchronized
    private fun allow(nowMs: Long): Boolean {
        // windowStart begins at 0, so the first call always opens a fresh window.
        if (nowMs - windowStart.get() > 3_600_000L) {
            windowStart.set(nowMs)
            sentInWindow = 0
        }
        if (sentInWindow >= 6) return false
        sentInWindow++
        return true
    }

    /** Fire-and-forget; network failures are logged and dropped, never retried. */
    fun send(record: TelemetryRecord, nowMs: Long) {
        // The quota is counted before sealing, so records later dropped for size still use one of
        // the 6 slots.
        if (!allow(nowMs)) return
        val wire = SealedBox.seal(record.toJsonBytes(), AnonTelemetryConfig.ownerPubkey())
        // Sealing adds 61 bytes (1 version, 32 key, 12 nonce, 16 tag), so plaintext above 4035
        // bytes is dropped without sending.
        if (wire.size > 4096) return
        val req = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/api/telemetry/blob")
            .post(wire.toRequestBody(media))
            .build()
        runCatching {
            clientProvider().newCall(req).execute().use { /* status ignored */ }
        }.onFailure { Log.d("AnonTelemetry", "post failed (silent): " + it.message) }
    }
}
