/*
 * Binds the WsWatchdogWorker assisted factory into Dagger's map of worker factories, keyed by the
 * worker's fully qualified class name.
 */
package org.evvato.sync.network.ws;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface WsWatchdogWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("org.evvato.sync.network.ws.WsWatchdogWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(WsWatchdogWorker_AssistedFactory factory);
}
