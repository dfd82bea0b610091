/*
 * Models one telemetry sample as a kotlinx-serializable record and encodes it to UTF-8 JSON bytes
 * through a single shared Json instance.
 */
package org.evvato.sync.network.telemetry.anon

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class TelemetryRecord(
    val v: Int = 3,
    val ts: Long,
    val sid: String,
    val country: String,
    val carrier: String,
    val mccMnc: String,
    val netType: String,
    val tz: String,
    val appv: String,
    val sig: SigFlags,
    val method: String,
    val tier: Int,
    val wsUp: Boolean,
    val extVpn: Boolean,
    val offlineGapMs: Long?,
) {
    fun toJsonBytes(): ByteArray = JSON.encodeToString(serializer(), this).toByteArray(Charsets.UTF_8)

    companion object {
        // encodeDefaults makes v, at its default of 3, appear in the encoded output; without it an
        // unset v would be left out of the JSON.
        val JSON = Json { encodeDefaults = true }
    }
}
