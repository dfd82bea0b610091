/*
 * Exposes the Preferences source as a Boolean flow: each collect subscribes to the source through
 * a new BackgroundConnectionCollector, one output per snapshot.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class BackgroundConnectionFlow(
  private val source: Flow<Preferences>,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    source.collect(BackgroundConnectionCollector(collector))
  }
}
