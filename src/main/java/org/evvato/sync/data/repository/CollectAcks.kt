/*
 * Feeds each wsManager event to an AckCollector for one outbox entry, suspending for as long as
 * collection runs.
 */
package org.evvato.sync.data.repository

import kotlinx.coroutines.CompletableDeferred
import org.evvato.sync.data.local.entity.OutboxEntity

internal suspend fun OutboxWorker.collectAcks(
    entry: OutboxEntity,
    deferred: CompletableDeferred<OutboxWorker.DirectPushResult>,
) {
    wsManager.events.collect(AckCollector(entry, deferred))
}
