package org.evvato.sync.network.router

/**
 * IP-filtering probe used while producing a signature.
 */
suspend fun DetectorImpl.probeIpForSignature(): DetectorImpl.ProbeResult = probeIpFiltering()
