package org.evvato.sync.network.router

import android.util.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun DetectorImpl.probeIpFilteringCheck(): DetectorImpl.ProbeResult = coroutineScope {
    // Parallel TCP connects keep the worst case at one timeout instead of one per address.
    val reachable = DetectorImpl.CONTROL_IPS.map { ip ->
        async { isReachable(ip) }
    }.awaitAll()
    // A single reachable address is enough for NEGATIVE. POSITIVE needs every control IP to fail,
    // and an empty CONTROL_IPS list also gives POSITIVE.
    val anyReachable = reachable.any { it }
    if (!anyReachable) {
        Log.w("DetectorImpl", "IP-filter suspected: none of ${DetectorImpl.CONTROL_IPS} reachable on :443 while link up")
    }
    if (anyReachable) DetectorImpl.ProbeResult.NEGATIVE else DetectorImpl.ProbeResult.POSITIVE
}
