/*
 * Exposes the Preferences source as a String flow: each collect subscribes to the source through a
 * new ProxyAddressCollector, one output per snapshot.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class ProxyAddressFlow(
  private val source: Flow<Preferences>,
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    source.collect(ProxyAddressCollector(collector))
  }
}
