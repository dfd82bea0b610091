/*
 * Exposes the MY_INBOX_QUEUE_ID preference as a flow of nullable strings, read afresh from every
 * Preferences snapshot the source emits.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Преобразует поток [Preferences] в поток [String?] для ключа MY_INBOX_QUEUE_ID. */
class MyInboxQueueIdFlow(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Collectors get null while the key is unset, and a repeated ID after each unrelated
        // preference change.
        source.collect { preferences ->
            collector.emit(preferences[SettingsRepository.Keys.MY_INBOX_QUEUE_ID])
        }
    }
}
