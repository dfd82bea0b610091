/*
 * Exposes the AVATAR_URI preference as a flow of nullable strings, read afresh from every
 * Preferences snapshot the source emits.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Преобразует поток [Preferences] в поток [String?] для ключа AVATAR_URI. */
class AvatarUriFlow(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // An absent key emits null, and a change to any other key re-emits the same value because
        // nothing drops duplicates.
        source.collect { preferences ->
            collector.emit(preferences[SettingsRepository.Keys.AVATAR_URI])
        }
    }
}
