package org.evvato.sync.data.repository

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import org.evvato.sync.BuildConfig
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.data.local.dao.GroupMemberDao
import org.evvato.sync.data.local.entity.OutboxEntity
import org.evvato.sync.data.local.entity.OutboxStatus
import org.evvato.sync.network.api.MessageTargetType
import org.evvato.sync.network.api.SendMessageRequest
import org.evvato.sync.network.http.HttpMessenger
import org.evvato.sync.network.http.HttpMessengerException
import org.evvato.sync.network.http.MessagingTransport
import org.evvato.sync.network.http.MessagingTransportPolicy
import org.evvato.sync.network.relay.WsRelayChannel
import org.evvato.sync.network.ws.WsManager

/**
 * Background worker that drains the outbox for both 1:1 and group messages.
 *
 * Routing (per outbox row):
 *   1. status = PENDING_DIRECT. Try a direct send (WS, or HTTP when the
 *      transport policy selects HTTP). On a WS failure → bump attempts and
 *      reschedule. After [MAX_DIRECT_ATTEMPTS] failed direct sends → flip
 *      the row to PENDING_RELAY.
 *   2. status = PENDING_RELAY → offline-relay queue.
 *      1:1: use the peer inbox queueId cached on the row, or else the one
 *      stored on the contact. With no queueId known, prompt a
 *      `queue_id_exchange` (throttled to once per [QUEUE_ID_ANNOUNCE_GAP_MS]
 *      per peer) and reschedule; after [MAX_RELAY_NO_QUEUE_ATTEMPTS]
 *      attempts the row is dead-lettered.
 *      Group: push to the inbox queue of every member whose queueId is known.
 */
@HiltWorker
class OutboxWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val outboxRepository: OutboxRepository,
    internal val wsManager: WsManager,
    internal val wsRelayChannel: WsRelayChannel,
    private val settingsRepository: SettingsRepository,
    private val groupMemberDao: GroupMemberDao,
    private val contactRepository: ContactRepository,
    private val chatRepository: ChatRepository,
    private val groupRepository: GroupRepository,
    /** HTTP messaging path. When [MessagingTransport] is HTTP, the
     *  PENDING_DIRECT row is delivered via [HttpMessenger] instead of WS direct. */
    private val httpMessenger: HttpMessenger,
    /** Selects the HTTP direct-send path; WS transport uses `pushDirect`. */
    private val transportPolicy: MessagingTransportPolicy,
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "OutboxWorker"
        const val WORK_NAME = "outbox_retry"
        /** Escalate PENDING_DIRECT to PENDING_RELAY after this many direct-send failures. */
        private const val MAX_DIRECT_ATTEMPTS = 3
        /** Dead-letter a 1:1 PENDING_RELAY row after this many attempts
         *  in which no peer queueId was known. */
        private const val MAX_RELAY_NO_QUEUE_ATTEMPTS = 8
        /** How long pushDirect waits for the server ACK before reporting failure. */
        private const val DIRECT_ACK_TIMEOUT_MS = 15_000L
        /** Minimum gap between `queue_id_exchange` prompts to the same peer. */
        private const val QUEUE_ID_ANNOUNCE_GAP_MS = 30L * 1000

        // Bounds parallel relay pushes.
        private const val RELAY_CONCURRENCY = 8

        // Rows older than STALE_THRESHOLD_MS with at least STALE_MIN_ATTEMPTS
        // attempts are dead-lettered, their chat message is marked FAILED and
        // the row is purged.
        private const val STALE_THRESHOLD_MS = 7L * 24L * 60L * 60L * 1000L
        private const val STALE_MIN_ATTEMPTS = 5
    }

    /**
     * Used linearly: failure n waits n × 30s, so attempt 1 waits 30s and attempt 2 waits 60s.
     */
    private val DIRECT_RETRY_DELAY_MS = 30_000L

    /** Exponential backoff: 5s doubling per attempt, capped at 60s. */
    private fun retryDelayMs(attempt: Int): Long {
        val base = 5_000L
        val cap = 60_000L
        // The shift is capped at 5 so it never overflows on large attempt counts. Example: attempt
        // 1 gives 5s, 2 gives 10s, 3 gives 20s, 4 gives 40s, 5 gives 80s which caps to 60s, and 9
        // also gives 60s.
        val ms = (1L shl (attempt - 1).coerceAtMost(5)) * base
        return ms.coerceAtMost(cap)
    }

    private suspend fun markMessageFailed(entry: OutboxEntity) {
        if (entry.targetType == "CONTACT") chatRepository.markFailedIfSending(entry.clientMsgId)
        else groupRepository.markFailedIfSending(entry.clientMsgId)
    }

    private suspend fun markMessageSent(entry: OutboxEntity) {
        if (entry.targetType == "CONTACT") chatRepository.markSentIfSending(entry.clientMsgId)
        else groupRepository.markSentIfSending(entry.clientMsgId)
    }

    override suspend fun doWork(): Result {
        val now = System.currentTimeMillis()

        // === Reconcile terminal-state outbox rows onto their chat messages ===
        // Dead-lettered rows flip their message to FAILED, relayed rows to SENT.
        // `markMessageFailed` / `markMessageSent` only move messages that are
        // still SENDING, so messages already advanced by another path are left
        // as they are.
        try {
            val deadLettered = outboxRepository.getDeadLettered()
            deadLettered.forEach { markMessageFailed(it) }
            val relayed = outboxRepository.getRelayed()
            relayed.forEach { markMessageSent(it) }
            if (deadLettered.isNotEmpty() || relayed.isNotEmpty()) {
                Log.w(TAG, "[OUTBOX] reconciled ${deadLettered.size} dead-letter + ${relayed.size} relayed row(s) onto chat messages")
            }
        } catch (e: Exception) {
            // Storage-recovery errors are rethrown so the worker fails as a whole instead of going
            // on against storage that is not ready.
            if (isStorageRecoveryDeferred(e)) throw e
            Log.w(TAG, "[OUTBOX] terminal reconciliation failed: ${e.message}")
        }

        // === Purge stale rows ===
        // Rows older than 7 days with >= 5 attempts are dead-lettered with the
        // reason "stale_purge", their chat message is marked FAILED, and the
        // row is deleted.
        try {
            // With STALE_THRESHOLD_MS of 7 days, a run at time T selects rows older than T minus
            // 604,800,000 ms.
            val stale = outboxRepository.getStalePurgeCandidates(now - STALE_THRESHOLD_MS, STALE_MIN_ATTEMPTS)
            for (row in stale) {
                // Dead-letter and mark FAILED come before the delete, so the chat message is moved
                // to FAILED before the row disappears.
                outboxRepository.markDeadLetter(row.clientMsgId, "stale_purge")
                markMessageFailed(row)
                outboxRepository.deleteById(row.clientMsgId)
            }
            if (stale.isNotEmpty()) {
                Log.w(TAG, "[OUTBOX] terminalized + purged ${stale.size} stale row(s) older than 7 days with >= 5 attempts")
            }
        } catch (e: Exception) {
            if (isStorageRecoveryDeferred(e)) throw e
            Log.w(TAG, "[OUTBOX] stale purge failed: ${e.message}")
        }

        // === HTTP direct path ===
        // When the transport is HTTP, due PENDING_DIRECT rows are sent through
        // HttpMessenger instead of WS.
        val useHttp = transportPolicy.transport.value == MessagingTransport.HTTP

        // === 1. Direct send path ===
        // Drain due PENDING_DIRECT rows first.
        val dueDirect = outboxRepository.pendingDirectForRetry(now)
        for (entry in dueDirect) {
            try {
                // Each row has its own try, so one failing row does not stop the rest of the
                // direct batch.
                if (useHttp) processHttpDirect(entry, now) else processWsDirect(entry, now)
            } catch (e: Exception) {
                if (isStorageRecoveryDeferred(e)) throw e
                Log.e(TAG, "[OUTBOX] unexpected error processing direct entry id=${entry.id.take(8)}: ${e.message}")
            }
        }

        // === 2. Relay path ===
        // Due relay rows are processed in parallel, bounded by RELAY_CONCURRENCY.
        val dueRelay = outboxRepository.pendingRelayForRetry(now)
        if (dueRelay.isNotEmpty()) {
            val sem = Semaphore(RELAY_CONCURRENCY)
            // Per-conversation mutex: rows for the same target are processed
            // one at a time so their pushes don't interleave.
            val convLocks = ConcurrentHashMap<String, Mutex>()
            // coroutineScope waits for every launched relay job, so Result.success() is returned
            // only after all relay rows are handled.
            coroutineScope {
                dueRelay.forEach { entry ->
                    launch {
                        sem.withPermit {
                            // The key joins type and id so a contact and a group with the same id
                            // never share a lock.
                            val convKey = "${entry.targetType}:${entry.targetId}"
                            // getOrPut on ConcurrentHashMap may build an extra Mutex under
                            // contention, but only one is stored and returned for each key.
                            val lock = convLocks.getOrPut(convKey) { Mutex() }
                            // The lock is taken inside the permit, so a row waiting on its
                            // conversation still holds one of the RELAY_CONCURRENCY permits.
                            lock.withLock {
                                // Each row has its own try, so one failing row does not cancel
                                // the other relay jobs.
                                try {
                                    processRelayEntry(entry, now)
                                } catch (e: Exception) {
                                    if (e is CancellationException) throw e
                                    if (isStorageRecoveryDeferred(e)) throw e
                                    Log.e(TAG, "[OUTBOX] unexpected error processing relay entry id=${entry.id.take(8)}: ${e.message}")
                                }
                            }
                        }
                    }
                }
            }
        }

        return Result.success()
    }

    // ── Relay path (PENDING_RELAY rows) ─────────────────────────────────

    internal suspend fun processRelayEntry(entry: OutboxEntity, now: Long) {
        if (entry.targetType == "CONTACT") processContactRelay(entry, now)
        else processGroupRelay(entry, now)
    }

    private suspend fun processContactRelay(entry: OutboxEntity, now: Long) {
        // Use the recipient queueId cached on the row.
        var peerQueueId = entry.relayQueueId
        // The contact is only looked up when the row has no cached queueId, so a cached value
        // always wins even if the contact has a newer one.
        if (peerQueueId == null) {
            // Fall back to the latest value stored on the contact.
            val freshContact = contactRepository.getById(entry.targetId)
            peerQueueId = freshContact?.peerInboxQueueId
        }
        if (peerQueueId != null) {
            val encBytes = Base64.decode(entry.encryptedBlob, Base64.NO_WRAP)
            val result = wsRelayChannel.push(peerQueueId, encBytes)
            if (result.isSuccess) {
                val blobId = result.getOrThrow()
                // Record the relay handoff; the row itself is kept.
                outboxRepository.markRelayed(entry.clientMsgId, peerQueueId, blobId)
                // The relay accepted the push, so the chat message moves to SENT.
                markMessageSent(entry)
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "[OUTBOX] relayed blobId=${blobId.take(8)}")
                }
            } else {
                val reason = result.exceptionOrNull()?.message
                // `blob_too_large` is a permanent rejection; retrying the same
                // blob cannot succeed, so the row is dead-lettered.
                if (reason == "blob_too_large") {
                    outboxRepository.markDeadLetter(entry.clientMsgId, "blob_too_large")
                    markMessageFailed(entry)
                    if (BuildConfig.DEBUG) {
                        Log.w(TAG, "[OUTBOX] DEAD_LETTER id=${entry.id.take(8)} reason=blob_too_large")
                    }
                    return
                }
                val newAttempts = entry.attempts + 1
                // Exponential backoff: 5s → 10s → 20s → 40s → 60s cap.
                outboxRepository.bumpRetry(
                    entry.clientMsgId,
                    OutboxStatus.PENDING_RELAY,
                    retryDelayMs(newAttempts) + now,
                )
                if (BuildConfig.DEBUG) {
                    Log.w(TAG, "[OUTBOX] relay push failed (err=$reason), retry attempt=$newAttempts")
                }
            }
            return
        }
        // No queueId for this recipient, so the message can't be relayed yet.
        // Below the cap, prompt the peer for its queueId and retry later;
        // at the cap, dead-letter the row.
        val newAttempts = entry.attempts + 1
        // With a cap of 8, attempts 1 through 7 retry and the 8th attempt with no queueId
        // dead-letters the row.
        if (newAttempts < MAX_RELAY_NO_QUEUE_ATTEMPTS) {
            // Server-mediated announce, throttled to once per
            // QUEUE_ID_ANNOUNCE_GAP_MS per peer.
            try {
                val peerId = entry.targetId
                // A missing timestamp counts as 0, so a peer that was never prompted passes the
                // gap check right away.
                val lastAnnouncedMs = contactRepository.getQueueIdSyncedAt(peerId) ?: 0L
                // The gap is 30s; example: now − last = 31,000 ms sends a prompt, while 30,000 ms
                // does not.
                if (now - lastAnnouncedMs > QUEUE_ID_ANNOUNCE_GAP_MS) {
                    val myInboxQueueId = contactRepository.myInboxQueueIdFor(peerId)
                    if (wsManager.isConnected()) {
                        wsManager.send(
                            "queue_id_exchange",
                            mapOf("to" to entry.targetId, "my_inbox_queue_id" to myInboxQueueId),
                        )
                        // Stamp the marker only after the frame was sent, so a
                        // disconnected WS doesn't delay the next attempt.
                        contactRepository.setQueueIdSyncedAt(peerId, now)
                        // handleRelayedBlob finds the sender of a relayed blob by this id.
                        contactRepository.setMyInboxQueueId(peerId, myInboxQueueId)
                    }
                } else if (BuildConfig.DEBUG) {
                    Log.d(
                        TAG,
                        "[OUTBOX] queue_id_exchange throttled for ${entry.targetId.take(8)} " +
                            "(last=${(now - lastAnnouncedMs) / 1000}s ago)",
                    )
                }
            } catch (e: Exception) {
                // Storage-recovery errors must propagate instead of being swallowed here.
                if (isStorageRecoveryDeferred(e)) throw e
                if (BuildConfig.DEBUG) Log.w(TAG, "[OUTBOX] queue_id_exchange prompt failed: ${e.message}")
            }
            // The retry is bumped whether or not the prompt was sent, was throttled, or failed.
            outboxRepository.bumpRetry(
                entry.clientMsgId,
                OutboxStatus.PENDING_RELAY,
                retryDelayMs(newAttempts) + now,
            )
            if (BuildConfig.DEBUG) {
                Log.w(TAG, "[OUTBOX] no relay queueId for 1:1 id=${entry.id.take(8)}, attempt=$newAttempts")
            }
        } else {
            // Hit the cap: dead-letter the row so the chat message is marked FAILED.
            outboxRepository.markDeadLetter(entry.clientMsgId, "peer_queue_id_unknown")
            markMessageFailed(entry)
            Log.w(
                TAG,
                "[OUTBOX] DEAD_LETTER id=${entry.id.take(8)} after $newAttempts attempts — peer never returned queue_id",
            )
        }
    }

    private suspend fun processGroupRelay(entry: OutboxEntity, now: Long) {
        val ownUserId = settingsRepository.userId.first()
        // With no own userId the row is left untouched: attempts and next-try time are not
        // changed, so it stays due on every run.
        if (ownUserId == null) {
            if (BuildConfig.DEBUG) Log.w(TAG, "[OUTBOX] no userId for group relay, skipping id=${entry.id.take(8)}")
            return
        }
        val otherMembers = groupMemberDao.getOtherMembers(entry.targetId, ownUserId)
        // Members with no known queueId are skipped, so a push to every member with a queueId
        // counts as complete even if other members never get the blob.
        val membersWithQueue = otherMembers.filter { it.inboxQueueId != null }
        if (membersWithQueue.isEmpty()) {
            // No queue ids known for any member yet. Bump and try again later.
            val newAttempts = entry.attempts + 1
            outboxRepository.bumpRetry(
                entry.clientMsgId,
                OutboxStatus.PENDING_RELAY,
                retryDelayMs(newAttempts) + now,
            )
            if (BuildConfig.DEBUG) {
                Log.w(
                    TAG,
                    "[OUTBOX] group relay: no member queue ids known yet, will retry id=${entry.id.take(8)}",
                )
            }
            return
        }
        // Fan out to every member's inbox queue, with parallel pushes bounded
        // by RELAY_CONCURRENCY. The row stays PENDING_RELAY while any member
        // push is retryable.
        val blobBytes = Base64.decode(entry.encryptedBlob, Base64.NO_WRAP)
        val pushSem = Semaphore(RELAY_CONCURRENCY)
        val outcomes = coroutineScope {
            membersWithQueue.map { member ->
                async {
                    pushSem.withPermit {
                        // The non-null assertion holds because membersWithQueue contains only
                        // members whose inboxQueueId is non-null.
                        val r = wsRelayChannel.push(member.inboxQueueId!!, blobBytes)
                        when {
                            r.isSuccess -> MemberOutcome.Ok
                            r.isFailure &&
                                r.exceptionOrNull()?.message == "blob_too_large" ->
                                MemberOutcome.BlobTooLarge
                            else -> MemberOutcome.Retryable
                        }
                    }
                }
            }.awaitAll()
        }
        // The list is never empty here because membersWithQueue is not empty, so all() cannot be
        // true on an empty list.
        if (outcomes.all { it == MemberOutcome.BlobTooLarge }) {
            // Every member rejected the blob as too large; dead-letter the row
            // so it stops retrying and the chat message is marked FAILED.
            outboxRepository.markDeadLetter(entry.clientMsgId, "blob_too_large")
            markMessageFailed(entry)
            if (BuildConfig.DEBUG) {
                Log.w(TAG, "[OUTBOX] DEAD_LETTER group id=${entry.id.take(8)} reason=blob_too_large")
            }
            return
        }
        // A mix of Ok and BlobTooLarge with no Retryable falls through to markRelayed;
        // BlobTooLarge members are not retried.
        val retryable = outcomes.any { it == MemberOutcome.Retryable }
        // On retry every member is pushed again, including the ones that already returned Ok, so
        // those members can get the blob more than once.
        if (retryable) {
            val newAttempts = entry.attempts + 1
            val okCount = outcomes.count { it == MemberOutcome.Ok }
            val failCount = outcomes.count { it == MemberOutcome.Retryable }
            // Reaching STALE_MIN_ATTEMPTS makes the row a stale-purge candidate once it is older
            // than 7 days.
            if (newAttempts >= STALE_MIN_ATTEMPTS) {
                Log.w(
                    TAG,
                    "[OUTBOX] group relay id=${entry.id.take(8)} attempt=$newAttempts — " +
                        "$failCount member(s) still retryable, $okCount ok so far; " +
                        "stale-purge will dead-letter if this persists beyond 7 days",
                )
            }
            outboxRepository.bumpRetry(
                entry.clientMsgId,
                OutboxStatus.PENDING_RELAY,
                now + retryDelayMs(newAttempts),
            )
            if (BuildConfig.DEBUG) {
                Log.w(
                    TAG,
                    "[OUTBOX] group relay: $failCount member(s) retryable, $okCount ok, " +
                        "retry attempt=$newAttempts id=${entry.id.take(8)}",
                )
            }
            return
        }
        // The literal queue and blob values mark a group fan-out, since there is no single queueId
        // or blobId for it.
        outboxRepository.markRelayed(entry.clientMsgId, "GROUP_FANOUT", "MULTI")
        markMessageSent(entry)
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "[OUTBOX] group relay complete id=${entry.id.take(8)}")
        }
    }

    internal data class DirectPushResult(
        val delivered: Boolean,
        val serverSeq: Long? = null,
    )

    internal enum class MemberOutcome { Ok, BlobTooLarge, Retryable }

    /** Per-row direct WS send.
     *  Success → mark the message sent and delete the row. Failure → bump with
     *  a growing delay; after [MAX_DIRECT_ATTEMPTS], escalate to
     *  PENDING_RELAY so the relay path picks it up. */
    private suspend fun processWsDirect(entry: OutboxEntity, now: Long) {
        val result = pushDirect(entry)
        if (result.delivered) {
            // Use the server sequence from the ack when there is one.
            val serverSeq = result.serverSeq
            if (serverSeq != null) {
                if (entry.targetType == "CONTACT") {
                    chatRepository.updateSentAck(entry.clientMsgId, "Sent", serverSeq)
                } else {
                    groupRepository.updateSentAck(entry.clientMsgId, "sent", serverSeq)
                }
            } else {
                markMessageSent(entry)
            }
            // Direct delivery is terminal for the outbox row.
            outboxRepository.deleteById(entry.clientMsgId)
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "[OUTBOX] direct ok (seq=${serverSeq ?: "none"}), deleted id=${entry.id.take(8)}")
            }
            return
        }
        val newAttempts = entry.attempts + 1
        // With MAX_DIRECT_ATTEMPTS = 3 the row gets direct sends at attempts 0, 1 and 2; the third
        // failure moves it to PENDING_RELAY.
        if (newAttempts >= MAX_DIRECT_ATTEMPTS) {
            // Direct keeps failing for this row → escalate to relay path,
            // due immediately.
            outboxRepository.bumpRetry(entry.clientMsgId, OutboxStatus.PENDING_RELAY, now)
            if (BuildConfig.DEBUG) {
                Log.w(TAG, "[OUTBOX] escalate to relay after $newAttempts attempts id=${entry.id.take(8)}")
            }
        } else {
            // Linear backoff on direct retry — 30s, 60s, ...
            outboxRepository.bumpRetry(
                entry.clientMsgId,
                OutboxStatus.PENDING_DIRECT,
                now + DIRECT_RETRY_DELAY_MS * newAttempts,
            )
            if (BuildConfig.DEBUG) {
                Log.w(TAG, "[OUTBOX] direct fail attempt=$newAttempts, retry in ${DIRECT_RETRY_DELAY_MS * newAttempts}ms")
            }
        }
    }

    // ── HTTP transport ────────────────────────────────────────────────────

    /** Sends one PENDING_DIRECT row via [HttpMessenger]. Success deletes the row;
     *  an auth error or a 4xx other than 408 and 429 → dead-letter; anything else → bump retry.
     *  The server_msg_id, when numeric and positive, becomes the sent seq. */
    private suspend fun processHttpDirect(entry: OutboxEntity, now: Long) {
        val targetType = if (entry.targetType == "CONTACT") MessageTargetType.CONTACT else MessageTargetType.GROUP
        val result = httpMessenger.send(
            SendMessageRequest(entry.targetId, entry.encryptedBlob, entry.clientMsgId, targetType),
        )
        if (result.isFailure) {
            val err = result.exceptionOrNull()
            val code = (err as? HttpMessengerException.ServerException)?.code
            // Auth errors and any 4xx other than 408 and 429 are treated as permanent. 408, 429, 5xx,
            // network errors and other exceptions are retried with exponential backoff and are never
            // escalated to relay.
            val terminal = err is HttpMessengerException.AuthException ||
                (code != null && code in 400..499 && code != 408 && code != 429)
            if (!terminal) {
                val newAttempts = entry.attempts + 1
                outboxRepository.bumpRetry(entry.clientMsgId, OutboxStatus.PENDING_DIRECT, now + retryDelayMs(newAttempts))
                if (BuildConfig.DEBUG) {
                    Log.w(TAG, "[OUTBOX] http fail (${err?.message}), retry attempt=$newAttempts")
                }
                return
            }
            // The reason is "http_" plus the status code, or "http_auth" when the error carries no
            // code.
            outboxRepository.markDeadLetter(entry.clientMsgId, "http_${code ?: "auth"}")
            markMessageFailed(entry)
            Log.w(TAG, "[OUTBOX] DEAD_LETTER id=${entry.id.take(8)} http=${code ?: "auth"}")
            return
        }
        // Success — parse the server_msg_id into a seq when present, then terminate the row.
        val body = result.getOrNull()
        // A missing, non-numeric, zero or negative server_msg_id falls back to a plain SENT mark
        // with no seq.
        val serverSeq = body?.server_msg_id?.toLongOrNull()?.takeIf { it > 0 }
        if (serverSeq != null) {
            if (entry.targetType == "CONTACT") chatRepository.updateSentAck(entry.clientMsgId, "Sent", serverSeq)
            else groupRepository.updateSentAck(entry.clientMsgId, "sent", serverSeq)
        } else {
            markMessageSent(entry)
        }
        outboxRepository.deleteById(entry.clientMsgId)
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "[OUTBOX] http ok (seq=${serverSeq ?: "none"}), deleted id=${entry.id.take(8)}")
        }
    }

    private suspend fun pushDirect(entry: OutboxEntity): DirectPushResult = coroutineScope {
        // A disconnected WS fails fast without waiting for an ack, and still counts toward
        // MAX_DIRECT_ATTEMPTS.
        if (!wsManager.isConnected()) return@coroutineScope DirectPushResult(false)

        val ackDeferred = CompletableDeferred<DirectPushResult>()
        // The collector starts undispatched so it is already subscribed to acks before the frame
        // is sent; an ack that arrives between send and subscription would otherwise be missed and
        // the push would time out.
        val collectorJob = launch(start = CoroutineStart.UNDISPATCHED) {
            // Acks are matched by clientMsgId, so acks for other rows sent in parallel or earlier
            // are ignored.
            val ack = wsManager.acks.first { it.clientMsgId == entry.clientMsgId }
            ackDeferred.complete(DirectPushResult(delivered = true, serverSeq = ack.serverSeq))
        }
        val sent = if (entry.targetType == "CONTACT") {
            wsManager.send(
                "message",
                mapOf(
                    "to" to entry.targetId,
                    "payload" to entry.encryptedBlob,
                    "client_msg_id" to entry.clientMsgId,
                ),
            )
        } else {
            wsManager.send(
                "group_msg",
                mapOf(
                    "group_id" to entry.targetId,
                    "payload" to entry.encryptedBlob,
                    "client_msg_id" to entry.clientMsgId,
                ),
            )
        }
        // A failed write cancels the collector at once; otherwise the coroutineScope would wait on
        // it forever, since no ack will come.
        if (!sent) {
            collectorJob.cancel()
            return@coroutineScope DirectPushResult(false)
        }
        // A successful WS write is not proof of delivery; wait for the
        // server's ack, and report failure if none arrives in time.
        val result = withTimeoutOrNull(DIRECT_ACK_TIMEOUT_MS) {
            ackDeferred.await()
        }
        // The collector is cancelled on every exit, including timeout, so no subscription to acks
        // outlives this call.
        collectorJob.cancel()
        // A null from the timeout means no matching ack within DIRECT_ACK_TIMEOUT_MS (15s), which
        // counts as a failed direct attempt.
        result ?: DirectPushResult(false)
    }
}
