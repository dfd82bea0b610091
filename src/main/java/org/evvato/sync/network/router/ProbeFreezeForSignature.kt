package org.evvato.sync.network.router

/**
 * Freeze probe used while producing a signature.
 */
suspend fun DetectorImpl.probeFreezeForSignature(): DetectorImpl.ProbeResult = probeFreeze()
