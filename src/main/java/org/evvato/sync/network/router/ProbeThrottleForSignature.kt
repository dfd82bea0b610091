package org.evvato.sync.network.router

/**
 * Throttling probe used while producing a signature.
 */
suspend fun DetectorImpl.probeThrottleForSignature(): DetectorImpl.ProbeResult = probeThrottling()
