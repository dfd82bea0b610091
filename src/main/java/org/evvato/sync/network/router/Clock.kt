package org.evvato.sync.network.router

/**
 * Time abstraction: source of the current time in milliseconds.
 */
interface Clock {
    /**
     * Callers compare and subtract these values, so the unit is always milliseconds.
     */
    fun nowMs(): Long
}
