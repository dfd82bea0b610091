package org.evvato.sync.data.repository

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.data.local.entity.OutboxEntity

/**
 * Acquires [concurrency] (global permit) and then the per-conversation [convLocks] mutex
 * around [processRelayEntry], so entries of the same conversation are processed one at a time.
 *
 * Unexpected errors are logged, except those for which storage recovery is deferred,
 * which are rethrown.
 */
internal suspend fun processRelayEntryGuarded(
    concurrency: Semaphore,
    convLocks: ConcurrentHashMap<String, Mutex>,
    entry: OutboxEntity,
    worker: OutboxWorker,
    now: Long,
): Any =
    concurrency.withPermit {
        // The permit is taken before the mutex, so a coroutine waiting on a busy conversation
        // holds a global permit while it waits. getOrPut on ConcurrentHashMap may build an extra
        // Mutex under a race but returns one shared value per key.
        convLocks.getOrPut(entry.targetId) { Mutex() }.withLock {
            try {
                worker.processRelayEntry(entry, now)
            } catch (e: Exception) {
                // Deferred storage-recovery errors escape and cancel sibling rows in the caller's
                // scope; every other exception stops here so one bad entry does not abort the
                // batch.
                if (isStorageRecoveryDeferred(e)) throw e
                Log.e("OutboxWorker", "[OUTBOX] unexpected error processing relay entry id=${entry.id.take(8)}: ${e.message}")
            }
        }
    }
