/*
 * Adapts the settings repository to the last-good store: each call forwards its slot key unchanged
 * to the matching repository call, with no caching or state of its own.
 */
package org.evvato.sync.network.router

import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.data.repository.SettingsRepository

/**
 * Production [LastGoodStore] adapter that forwards to the existing
 * [SettingsRepository.getLastGoodMethodId] / [SettingsRepository.setLastGoodMethod]
 * / [SettingsRepository.clearLastGoodMethod] entry points.
 */
@Singleton
class SettingsLastGoodStore @Inject constructor(
    private val settings: SettingsRepository,
) : LastGoodStore {
    /**
     * Returns the repository's pair, or null, unchanged; no slot check happens here.
     */
    override suspend fun get(slot: String): Pair<String, Long>? = settings.getLastGoodMethodId(slot)
    override suspend fun set(slot: String, methodId: String) = settings.setLastGoodMethod(slot, methodId)
    override suspend fun clear(slot: String) = settings.clearLastGoodMethod(slot)
}
