/*
 * Exposes preferences as a Boolean stream: collecting it collects the upstream flow and maps every
 * snapshot through ProxyEnabledCollector, which supplies the default.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProxyEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ProxyEnabledCollector(collector))
    }
}
