/*
 * Turns each Preferences snapshot into the stored BACKGROUND_CONNECTION value, and passes true
 * downstream when that key is unset.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class BackgroundConnectionCollector(
  private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    return downstream.emit(value[SettingsRepository.Keys.BACKGROUND_CONNECTION] ?: true)
  }
}
