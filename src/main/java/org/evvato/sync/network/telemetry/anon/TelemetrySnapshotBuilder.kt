/*
 * Builds a TelemetryRecord from separately named call parameters, mapping each onto the record's
 * short field names and leaving v at its default.
 */
package org.evvato.sync.network.telemetry.anon

object TelemetrySnapshotBuilder {
    /**
     * Every value is passed through unchanged except country, which becomes "ZZ" when empty or
     * whitespace-only, so "  " yields "ZZ"; nowMs goes to ts and sessionId to sid.
     */
    fun build(
        nowMs: Long,
        sessionId: String,
        appVersion: String,
        sig: SigFlags,
        method: String,
        tier: Int,
        wsUp: Boolean,
        extVpn: Boolean,
        offlineGapMs: Long?,
        country: String,
        carrier: String,
        mccMnc: String,
        netType: String,
        tz: String,
    ): TelemetryRecord =
        TelemetryRecord(
            ts = nowMs,
            sid = sessionId,
            country = country.ifBlank { "ZZ" },
            carrier = carrier,
            mccMnc = mccMnc,
            netType = netType,
            tz = tz,
            appv = appVersion,
            sig = sig,
            method = method,
            tier = tier,
            wsUp = wsUp,
            extVpn = extVpn,
            offlineGapMs = offlineGapMs,
        )
}
