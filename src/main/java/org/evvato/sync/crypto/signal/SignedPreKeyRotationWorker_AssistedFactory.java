/*
 * Declares the factory that the worker framework uses to build a SignedPreKeyRotationWorker from a
 * Context and WorkerParameters.
 */
package org.evvato.sync.crypto.signal;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface SignedPreKeyRotationWorker_AssistedFactory extends WorkerAssistedFactory<SignedPreKeyRotationWorker> {
}
