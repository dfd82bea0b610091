/*
 * Wraps a string collector so that each preferences snapshot it receives forwards the stored
 * language, or "en" when that key is unset.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class LanguageCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.LANGUAGE] ?: "en")
    }
}
