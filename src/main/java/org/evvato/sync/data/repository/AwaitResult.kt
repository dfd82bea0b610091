/*
 * Suspends until the shared deferred is completed, then returns its push result.
 */
package org.evvato.sync.data.repository

import kotlinx.coroutines.CompletableDeferred

internal suspend fun OutboxWorker.awaitResult(
    deferred: CompletableDeferred<OutboxWorker.DirectPushResult>,
): OutboxWorker.DirectPushResult = deferred.await()
