package org.evvato.sync.network.router

import kotlinx.coroutines.flow.Flow

/**
 * Abstraction over the platform that knows when the device switches networks.
 */
interface NetworkSlotSource {
    /** Stable identifier for the current network — see [NetworkSlot.current]. */
    fun current(): String

    /** Live stream of slot strings. */
    val slots: Flow<String>

    /**
     * Emits `true` when the active network reports VALIDATED capability,
     * `false` when it drops or loses validation.
     */
    val validated: Flow<Boolean>
}
