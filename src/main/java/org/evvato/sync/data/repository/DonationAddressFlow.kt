/*
 * Exposes the DONATION_ADDRESS preference as a flow of nullable strings, read afresh from every
 * Preferences snapshot the source emits.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Преобразует поток [Preferences] в поток [String?] для ключа DONATION_ADDRESS. */
class DonationAddressFlow(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // A missing key emits null with no default, and an edit to an unrelated key repeats the
        // current address.
        source.collect { preferences ->
            collector.emit(preferences[SettingsRepository.Keys.DONATION_ADDRESS])
        }
    }
}
