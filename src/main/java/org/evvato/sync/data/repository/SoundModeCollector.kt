/*
 * Emits the stored sound mode from each preferences snapshot to the wrapped collector, falling
 * back to "sound" when unset.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class SoundModeCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.SOUND_MODE] ?: "sound")
    }
}
