/*
 * Forwards the stored proxy-enabled flag from each preferences snapshot to the wrapped Boolean
 * collector, emitting false when the key is absent.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class ProxyEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.PROXY_ENABLED] ?: false)
    }
}
