/*
 * Stores outgoing messages in a local outbox table through OutboxDao and schedules a WorkManager
 * job to drain it. Enqueuing a row and successfully resetting one both write to the table first
 * and then request a drain under a single unique work name. The remaining methods query rows due
 * for retry on the direct or relay path, record retry bumps, relay results or dead-letter status,
 * and purge or count rows.
 */
package org.evvato.sync.data.repository

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.data.local.dao.OutboxDao
import org.evvato.sync.data.local.entity.OutboxEntity
import org.evvato.sync.data.local.entity.OutboxStatus

@Singleton
class OutboxRepository @Inject constructor(
    private val outboxDao: OutboxDao,
    @ApplicationContext private val context: Context
) {
    suspend fun enqueue(entity: OutboxEntity) {
        outboxDao.insert(entity)
        // The row is inserted before the drain is scheduled, so a drain that starts right away can
        // already read it.
        triggerImmediateDrain()
    }

    private fun triggerImmediateDrain() {
        try {
            // The request runs expedited while quota allows and otherwise falls back to ordinary
            // work instead of being rejected.
            val request = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // REPLACE cancels any unfinished request with this name, even one already running, so
            // rapid enqueues leave one pending drain.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(IMMEDIATE_DRAIN_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        } catch (t: Throwable) {
            // Scheduling errors are only logged; the inserted or reset row stays in the table for
            // a later drain.
            Log.w(TAG, "triggerImmediateDrain failed: ${t.message}")
        }
    }

    suspend fun getById(id: String): OutboxEntity? = outboxDao.getById(id)

    // resetForRetry writes 'pending': such rows start over on the direct path.
    suspend fun pendingDirectForRetry(now: Long): List<OutboxEntity> =
        (outboxDao.pendingForRetry("PENDING_DIRECT", now) + outboxDao.pendingForRetry("pending", now)).sortedBy { it.createdAt }

    suspend fun pendingRelayForRetry(now: Long): List<OutboxEntity> =
        outboxDao.pendingForRetry("PENDING_RELAY", now)

    suspend fun pendingForTarget(targetId: String): List<OutboxEntity> =
        outboxDao.pendingForTarget(targetId)

    /**
     * The status is stored by its enum name.
     */
    suspend fun bumpRetry(id: String, nextStatus: OutboxStatus, nextRetry: Long) {
        outboxDao.bumpRetry(id, nextStatus.name, nextRetry)
    }

    suspend fun markRelayed(id: String, queueId: String, blobId: String) {
        outboxDao.markRelayed(id, queueId, blobId)
    }

    suspend fun markDeadLetter(id: String, reason: String) {
        // Only the first eight characters of the id are logged.
        Log.w(TAG, "markDeadLetter id=${id.take(8)} reason=$reason")
        outboxDao.markDeadLetter(id)
    }

    /**
     * Resets the entry with the given client message id for another attempt and,
     * if one was reset, triggers an immediate drain.
     * Returns true if an entry was reset.
     */
    suspend fun resetForRetry(clientMsgId: String): Boolean {
        // The current time is passed along with the id, and the returned row count tells whether a
        // drain is needed.
        val affected = outboxDao.resetForRetry(clientMsgId, System.currentTimeMillis())
        if (affected > 0) triggerImmediateDrain()
        return affected > 0
    }

    suspend fun deleteById(id: String) {
        outboxDao.delete(id)
    }

    suspend fun deleteByClientMsgId(clientMsgId: String): Int = outboxDao.deleteByClientMsgId(clientMsgId)

    suspend fun purgeStale(olderThanMs: Long, minAttempts: Int = 5): Int =
        outboxDao.purgeStale(olderThanMs, minAttempts)

    suspend fun getStalePurgeCandidates(olderThanMs: Long, minAttempts: Int = 5): List<OutboxEntity> =
        outboxDao.getStalePurgeCandidates(olderThanMs, minAttempts)

    suspend fun getDeadLettered(): List<OutboxEntity> = outboxDao.getDeadLettered()

    suspend fun getRelayed(): List<OutboxEntity> = outboxDao.getRelayed()

    /**
     * If countByStatus returned the same status twice, associate would keep only the last count.
     */
    suspend fun countByStatus(): Map<String, Int> = outboxDao.countByStatus().associate { it.status to it.cnt }

    companion object {
        private const val TAG = "OutboxRepository"
        private const val IMMEDIATE_DRAIN_WORK_NAME = "outbox_drain_immediate"
    }
}
