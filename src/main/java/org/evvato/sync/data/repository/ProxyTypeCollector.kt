/*
 * Passes the stored proxy type from every preferences snapshot to the downstream collector,
 * substituting "SOCKS5" when the key is missing.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class ProxyTypeCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.PROXY_TYPE] ?: "SOCKS5")
    }
}
