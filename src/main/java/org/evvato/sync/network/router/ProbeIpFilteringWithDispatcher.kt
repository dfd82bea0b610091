package org.evvato.sync.network.router

import kotlinx.coroutines.withContext

/**
 * Switches to [DetectorImpl.ioDispatcher] before delegating to
 * [probeIpFilteringScope], so the blocking reads run off the caller's
 * dispatcher.
 */
suspend fun DetectorImpl.probeIpFilteringWithDispatcher(): DetectorImpl.ProbeResult =
    withContext(ioDispatcher) { probeIpFilteringScope() }
