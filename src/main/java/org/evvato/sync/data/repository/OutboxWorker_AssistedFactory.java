/*
 * Declares the assisted factory through which Hilt's WorkManager integration creates OutboxWorker.
 */
package org.evvato.sync.data.repository;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public abstract interface OutboxWorker_AssistedFactory extends WorkerAssistedFactory<OutboxWorker> {
}
