package org.evvato.sync.network.router

import android.util.Log
import kotlinx.coroutines.withContext

internal suspend fun DetectorImpl.probeDnsPoisoningCheck(): DetectorImpl.ProbeResult {
    val systemIps = runCatching {
        withContext(ioDispatcher) { lookupSystemIps() }
    }.getOrNull().orEmpty().toSet()
    val dohIps = runCatching { dohResolver.resolve("cloudflare-dns.com") }
        .getOrNull().orEmpty().toSet()

    // Empty set = "query failed / no answer", not "spoofed". A blank side tells us nothing
    // about poisoning, so treat it as no-signal.
    if (systemIps.isEmpty() || dohIps.isEmpty()) {
        return DetectorImpl.ProbeResult.NEGATIVE
    }

    // Any shared address clears the check. For example, system {a, b} and DoH {b, c} share b and
    // give NEGATIVE.
    val overlap = systemIps.intersect(dohIps)
    // POSITIVE only when both sides answered but share no address at all.
    val poisoned = overlap.isEmpty()
    if (poisoned) Log.w("DetectorImpl", "DNS poisoning suspected: system=$systemIps doh=$dohIps")
    return if (poisoned) DetectorImpl.ProbeResult.POSITIVE else DetectorImpl.ProbeResult.NEGATIVE
}
