package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Преобразует поток [Preferences] в поток [Boolean]. */
class PreferencesBooleanFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Each collect starts a new collection of source, so every collector gets its own subscription
     * and emissions.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Reads BOOT_START; a missing key yields false, as SettingsRepository.bootStart. Emits on
        // every preferences change, including unrelated keys.
        source.collect { preferences ->
            collector.emit(preferences[SettingsRepository.Keys.BOOT_START] ?: false)
        }
    }
}
