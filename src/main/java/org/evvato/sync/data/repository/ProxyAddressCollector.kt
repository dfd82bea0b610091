/*
 * Turns each Preferences snapshot into the stored PROXY_ADDRESS value, and passes an empty string
 * downstream when the key is absent.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class ProxyAddressCollector(
  private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    return downstream.emit(value[SettingsRepository.Keys.PROXY_ADDRESS] ?: "")
  }
}
