/*
 * Registers OutboxWorker's assisted factory in Hilt's worker map, keyed by the worker's fully
 * qualified class name, which must match the class for lookup to find it.
 */
package org.evvato.sync.data.repository;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface OutboxWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("org.evvato.sync.data.repository.OutboxWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      OutboxWorker_AssistedFactory factory);
}
