package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Преобразует поток [Preferences] в поток [String] для ключа THEME_MODE с дефолтом `"dark"`. */
class ThemeModeFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    /**
     * Every collect subscribes to source anew. Cancelling the collector stops the underlying
     * collection.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        // A missing THEME_MODE yields "dark". Stored strings pass through unchecked, and repeats
        // emit again.
        source.collect { preferences ->
            collector.emit(preferences[SettingsRepository.Keys.THEME_MODE] ?: "dark")
        }
    }
}
