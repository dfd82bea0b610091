package org.evvato.sync.network.router

import kotlinx.coroutines.coroutineScope

/**
 * Wraps the probe in `coroutineScope` so every child coroutine
 * spawned inside is cancelled and joined before this function returns.
 */
suspend fun DetectorImpl.probeIpFilteringScope(): DetectorImpl.ProbeResult =
    coroutineScope { probeIpFilteringInner() }
