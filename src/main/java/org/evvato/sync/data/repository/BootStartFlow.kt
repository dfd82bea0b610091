package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Преобразует поток [Preferences] в поток [Boolean] для ключа BOOT_START с дефолтом `false`, как SettingsRepository.bootStart. */
class BootStartFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Cold flow: collection is delegated to source on every collect call, with nothing shared or
     * cached.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An absent key emits false. Unrelated key changes re-emit the same value because nothing
        // filters duplicates.
        source.collect { preferences ->
            collector.emit(preferences[SettingsRepository.Keys.BOOT_START] ?: false)
        }
    }
}
