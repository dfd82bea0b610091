/*
 * Sends one blob to each member's inbox queue through the worker's relay channel, with one
 * coroutine per member, and returns the outcomes in the same order as the input list. The shared
 * innerConcurrency semaphore limits how many pushes run at once, and coroutineScope suspends until
 * every push has finished.
 */
package org.evvato.sync.data.repository

import android.util.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.local.entity.GroupMemberEntity

/**
 * Pushes [blobBytes] to every member's inbox queue through the worker's relay channel
 * and collects the outcome for each member.
 */
internal suspend fun pushGroupMembers(
    membersWithQueue: List<GroupMemberEntity>,
    innerConcurrency: Semaphore,
    worker: OutboxWorker,
    blobBytes: ByteArray?,
): List<OutboxWorker.MemberOutcome> = coroutineScope {
    membersWithQueue.map { member ->
        async {
            pushGroupMember(innerConcurrency, worker, member, blobBytes)
        }
    }.awaitAll()
}

// A push rejected with "blob_too_large" is reported separately; any other failure is retryable.
private suspend fun pushGroupMember(
    innerConcurrency: Semaphore,
    worker: OutboxWorker,
    member: GroupMemberEntity,
    blobBytes: ByteArray?,
): OutboxWorker.MemberOutcome = innerConcurrency.withPermit {
    // A null queue id or null blob throws here, which cancels the other members' pushes through
    // the enclosing coroutineScope.
    val pushResult = worker.wsRelayChannel.push(member.inboxQueueId!!, blobBytes!!)
    if (pushResult.isSuccess) {
        if (BuildConfig.DEBUG) {
            Log.d("OutboxWorker", "[OUTBOX] group relay ok for member=${member.userId.take(8)}")
        }
        org.evvato.sync.data.repository.OutboxWorker.MemberOutcome.Ok
    } else {
        val err = pushResult.exceptionOrNull()?.message
        if (BuildConfig.DEBUG) {
            Log.w("OutboxWorker", "[OUTBOX] group relay push failed for member=${member.userId.take(8)} err=$err")
        }
        // Only the exact message "blob_too_large" maps to BlobTooLarge; a null message or any
        // other text gives Retryable.
        if (err == "blob_too_large") org.evvato.sync.data.repository.OutboxWorker.MemberOutcome.BlobTooLarge else org.evvato.sync.data.repository.OutboxWorker.MemberOutcome.Retryable
    }
}
