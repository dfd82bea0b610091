/*
 * Lets Hilt's WorkManager support create WsWatchdogWorker from a runtime Context and
 * WorkerParameters.
 */
package org.evvato.sync.network.ws;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface WsWatchdogWorker_AssistedFactory extends
    WorkerAssistedFactory<WsWatchdogWorker> {
}
