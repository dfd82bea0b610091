package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Преобразует поток [Preferences] в поток [Boolean] для ключа ROOT_WARNING_ACK с дефолтом `false`. */
class RootWarningAckFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Collection is delegated per collector, so each subscriber sees the full preferences stream
     * from source.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Absence means false, so a warning counts as unacknowledged until the key is written.
        // Duplicates are not filtered.
        source.collect { preferences ->
            collector.emit(preferences[SettingsRepository.Keys.ROOT_WARNING_ACK] ?: false)
        }
    }
}
