package org.evvato.sync.network.router

import kotlinx.coroutines.flow.StateFlow

interface TunnelActivator {
    /** The transport currently in use. */
    val workingTransport: StateFlow<WorkingTransport>

    /** Activates a transport chosen from the ranked methods. */
    suspend fun activate(ranked: RankedMethods)

    suspend fun stop()

    /**
     * At most this many of the top ranked methods are tried at once; the working one is published.
     */
    companion object {
        /** Number of ranked methods raced on activation. */
        const val RACE_DEPTH = 3
    }
}
