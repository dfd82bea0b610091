/*
 * Starts one coroutine per outbox row and suspends until all of them finish, returning their
 * results in row order; each task takes the shared semaphore and then its target's mutex, so rows
 * with the same target never overlap.
 */
package org.evvato.sync.data.repository

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import org.evvato.sync.data.local.entity.OutboxEntity

/**
 * Processes every row of [relayRows] concurrently and waits until all of them are done.
 */
internal suspend fun relayAllRows(
    relayRows: List<OutboxEntity>,
    concurrency: Semaphore,
    convLocks: ConcurrentHashMap<String, Mutex>,
    worker: OutboxWorker,
    now: Long,
) = coroutineScope {
    // An exception rethrown by any task cancels the other tasks and leaves this function.
    relayRows.map { entry ->
        async {
            processRelayEntryGuarded(concurrency, convLocks, entry, worker, now)
        }
    }.awaitAll()
}
