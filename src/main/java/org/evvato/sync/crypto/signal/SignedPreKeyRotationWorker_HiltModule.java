/*
 * Registers the assisted worker factory in a string-keyed multibinding map under the worker's
 * fully qualified class name, so a map-based worker factory can look it up by that string.
 */
package org.evvato.sync.crypto.signal;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface SignedPreKeyRotationWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("org.evvato.sync.crypto.signal.SignedPreKeyRotationWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      SignedPreKeyRotationWorker_AssistedFactory factory);
}
