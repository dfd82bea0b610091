/*
 * Turns each Preferences snapshot into the stored PROXY_PORT value, kept as a String, and passes
 * an empty string when the key is absent.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class ProxyPortCollector(
  private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    return downstream.emit(value[SettingsRepository.Keys.PROXY_PORT] ?: "")
  }
}
