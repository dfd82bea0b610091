/*
 * Applies real-time sync events to local storage. A group reaction event is merged into the
 * message's stored reaction JSON. A new contact is upserted. Group events create, change
 * membership of, delete or rename local groups. Only the "created" case calls the server, fetching
 * full group details before writing the group and its members. The handlers share no state beyond
 * the injected repositories, so they can be called in any order.
 */
package org.evvato.sync.data.repository.messaging

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.ws.WsEvent

@Singleton
class MessagePipelineImpl @Inject constructor(
    private val api: SyncApi,
    val contactRepository: ContactRepository,
    val groupRepository: GroupRepository,
    private val settingsRepository: SettingsRepository,
) {
    // ── Remote group reaction ──────────────────────────────────────────────────

    suspend fun handleGroupReaction(event: WsEvent.GroupReaction) {
        Log.d("MsgPipeline", "Remote group reaction: id=${event.messageId} group=${event.groupId} from=${event.from.take(8)} emoji=${event.emoji} action=${event.action}")
        // Reactions to messages that aren't stored locally are dropped.
        val msg = groupRepository.getGroupMessageById(event.messageId) ?: return

        // Builds a mutable map from emoji to a list of user ids, e.g. {"👍":["a","b"]} becomes 👍 →
        // [a, b]. Null or malformed JSON yields an empty map, so a corrupt value is overwritten
        // instead of aborting the event.
        val reactions = try {
            msg.reactionsJson?.let { json ->
                val obj = JSONObject(json)
                val map = mutableMapOf<String, MutableList<String>>()
                obj.keys().forEach { key ->
                    val arr = obj.getJSONArray(key)
                    map[key] = mutableListOf<String>().also { list ->
                        for (i in 0 until arr.length()) list.add(arr.getString(i))
                    }
                }
                map
            } ?: mutableMapOf()
        } catch (_: Exception) { mutableMapOf() }

        // getOrPut inserts an empty list even for a removal. The empty-check below deletes it
        // again, so empty arrays are never persisted.
        val users = reactions.getOrPut(event.emoji) { mutableListOf() }
        if (event.action == "remove") {
            users.remove(event.from)
            if (users.isEmpty()) reactions.remove(event.emoji)
        } else if (!users.contains(event.from)) {
            users.add(event.from)
        }

        // When no reactions remain, null is stored rather than "{}", matching how a missing value
        // is parsed above.
        val newJson = if (reactions.isEmpty()) null
        else JSONObject(reactions.mapValues { JSONArray(it.value) }).toString()
        groupRepository.updateReactions(event.messageId, newJson)
    }

    // ── New contact via invitation ───────────────────────────────────────────

    suspend fun handleNewContact(event: WsEvent.NewContact) {
        Log.d("MsgPipeline", "New contact via invite: ${event.nickname} (${event.userId.take(8)})")
        // An upsert, so a repeated invite for the same user id replaces the stored nickname.
        contactRepository.upsert(Contact(event.userId, event.nickname))
    }

    // ── Group membership/metadata updates ────────────────────────────────────

    suspend fun handleGroupUpdate(event: WsEvent.GroupUpdate) {
        val action = event.action
        val groupId = event.groupId
        Log.d("MsgPipeline", "Group update: action=$action, groupId=${groupId?.take(8)}, name=${event.groupName}")
        // Actions not listed here are ignored. Each branch returns early when a field it needs is
        // null.
        when (action) {
            "created" -> {
                groupId ?: return
                try {
                    val detail = api.getGroupInfo(groupId)
                    // createdAt is parsed as an ISO-8601 instant. If parsing fails, the current
                    // time is used so the group is still stored.
                    val createdAtMs = try {
                        java.time.Instant.parse(detail.createdAt).toEpochMilli()
                    } catch (_: Exception) { System.currentTimeMillis() }
                    groupRepository.upsert(
                        org.evvato.sync.data.model.Group(
                            detail.id, detail.name, detail.createdBy, createdAtMs,
                        ),
                        true,
                    )
                    val members = detail.members.map { dto ->
                        org.evvato.sync.data.model.GroupMember(
                            dto.userId, dto.nickname,
                            if (dto.role == "admin") org.evvato.sync.data.model.GroupRole.ADMIN
                            else org.evvato.sync.data.model.GroupRole.MEMBER,
                        )
                    }
                    groupRepository.upsertMembers(groupId, members)
                    Log.d("MsgPipeline", "Group '${detail.name}' synced with ${members.size} members")
                } catch (e: Exception) {
                    Log.w("MsgPipeline", "Failed to fetch group info for $groupId: ${e.message}")
                }
            }
            "member_added" -> {
                groupId ?: return
                val memberId = event.memberId ?: return
                // A missing nickname falls back to the first eight characters of the member id.
                val nickname = event.memberNickname ?: memberId.take(8)
                groupRepository.upsertMembers(
                    groupId, listOf(org.evvato.sync.data.model.GroupMember(
                        memberId, nickname, org.evvato.sync.data.model.GroupRole.MEMBER,
                    ))
                )
                Log.d("MsgPipeline", "Member $nickname added to group ${groupId.take(8)}")
            }
            "member_removed", "member_left" -> {
                groupId ?: return
                val memberId = event.memberId ?: return
                val myId = settingsRepository.getUserId().first() ?: ""
                // If the departing member is the local user, the whole group is deleted locally
                // instead of one membership row.
                if (memberId != myId) {
                    groupRepository.removeMember(groupId, memberId)
                    Log.d("MsgPipeline", "Member ${memberId.take(8)} removed from group ${groupId.take(8)}")
                } else {
                    groupRepository.deleteGroup(groupId)
                    Log.d("MsgPipeline", "Removed from group ${groupId.take(8)}")
                }
            }
            "renamed" -> {
                groupId ?: return
                val newName = event.groupName ?: return
                groupRepository.rename(groupId, newName)
                Log.d("MsgPipeline", "Group ${groupId.take(8)} renamed to '$newName'")
            }
        }
    }

}
