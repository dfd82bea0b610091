package org.evvato.sync.network.router

import kotlinx.coroutines.flow.StateFlow

/**
 * Top-level detector. Runs probes and exposes the latest [Signature]
 * as a [StateFlow].
 */
interface Detector {
    /** Latest [Signature]. */
    val signature: StateFlow<Signature>

    /** Start the probe loop. */
    fun start()

    /** Stop the probe loop. */
    fun stop()

    /**
     * Run one probe immediately.
     *
     * Returns the resulting [Signature].
     */
    suspend fun probeNow(): Signature
}
