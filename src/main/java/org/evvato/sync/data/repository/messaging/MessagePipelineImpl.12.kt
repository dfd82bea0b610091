/*
 * Drains queued direct messages from the sync API page by page, then the queued messages of every
 * locally known group, passing each message on for processing and acknowledging the processed ids
 * afterwards. Groups come from the first emission of the local group flow. Errors are swallowed:
 * one failing group does not stop the others, but a failure during the direct-message phase skips
 * group sync entirely.
 */
package org.evvato.sync.data.repository.messaging

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.AckGroupMessagesRequest
import org.evvato.sync.network.api.dto.AckMessagesRequest
import org.evvato.sync.network.ws.WsManager

@Singleton
class MessagePipelineImpl @Inject constructor(
    private val wsManager: WsManager,
    private val api: SyncApi,
    private val groupRepository: GroupRepository,
) {

    // ── Pending-queue sync ────────────────────────────────────────────────────

    /** Fetch any queued offline messages from the server, process them, and ACK. */
    suspend fun fetchPending() {
        try {
            var afterId = 0L
            // Paging stops on an empty page, when has_more is false, or after 50 pages; anything
            // left waits for the next fetchPending call.
            for (page in 1..50) { // max 50 pages × 100 items = 5000 max per sync cycle
                val response = api.getPendingMessages(100, afterId)
                if (response.messages.isEmpty()) break

                val ackIds = response.messages.map { it.id }
                response.messages.forEach { dto ->
                    processPendingMessage(
                        serverId = dto.id,
                        fromUser = dto.fromUser,
                        encryptedPayload = dto.encryptedPayload,
                        createdAt = dto.createdAt,
                    )
                }
                if (ackIds.isNotEmpty()) {
                    // Acks go out only after every message on the page was processed, so a
                    // processing exception leaves that page unacknowledged.
                    api.ackMessages(AckMessagesRequest(ackIds))
                }

                // The server's next_after_id replaces the cursor, so each page starts after the
                // last one.
                afterId = response.next_after_id
                if (!response.has_more) break
            }

            // ── Group messages ──────────────────────────────────────────────────
            // Query all local groups and sync pending messages for each
            val localGroups = groupRepository.observeGroups().first()
            localGroups.forEach { group ->
                try {
                    // Group messages are fetched in a single unpaged call per group.
                    val groupResponse = api.getGroupPendingMessages(group.id)
                    val groupAckIds = groupResponse.messages.map { it.id }
                    groupResponse.messages.forEach { dto ->
                        processGroupPendingMessage(dto)
                    }
                    if (groupAckIds.isNotEmpty()) {
                        api.ackGroupMessages(
                            group.id,
                            AckGroupMessagesRequest(groupAckIds),
                        )
                    }
                } catch (e: Exception) {
                    // Not fatal; continue with next group
                }
            }
        } catch (e: Exception) {
            // Not fatal
        }
    }

    // ── Send actions ─────────────────────────────────────────────────────────

    /** Send a typing indicator to [toUserId]. */
    fun sendTyping(toUserId: String) {
        // This is a single websocket event carrying only the recipient id under "to".
        wsManager.send("typing", mapOf("to" to toUserId))
    }

}
