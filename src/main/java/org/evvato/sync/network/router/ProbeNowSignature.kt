package org.evvato.sync.network.router

/**
 * Runs a probe now; delegates to [DetectorImpl.produceSignature].
 */
suspend fun DetectorImpl.probeNowSignature(): Signature = produceSignature()
