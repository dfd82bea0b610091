package org.evvato.sync.network.router

/**
 * Persists the most-recently-successful methodId per "slot".
 */
interface LastGoodStore {
    /** Look up the last-known-good for [slot], or null if never set / cleared. */
    suspend fun get(slot: String): Pair<String, Long>?

    /** Record [methodId] as the last-known-good for [slot]. */
    suspend fun set(slot: String, methodId: String)

    /** Drop any cached entry for [slot]. */
    suspend fun clear(slot: String)
}
