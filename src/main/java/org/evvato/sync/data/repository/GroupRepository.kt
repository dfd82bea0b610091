package org.evvato.sync.data.repository

import android.util.Log
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.local.dao.GroupDao
import org.evvato.sync.data.local.dao.GroupMessageDao
import org.evvato.sync.data.local.dao.HiddenGroupDao
import org.evvato.sync.data.local.entity.GroupEntity
import org.evvato.sync.data.local.entity.GroupMemberEntity
import org.evvato.sync.data.local.entity.GroupMessageEntity
import org.evvato.sync.data.local.entity.HiddenGroupEntity
import org.evvato.sync.data.mapper.toDomain
import org.evvato.sync.data.mapper.toEntity
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.Group
import org.evvato.sync.data.model.GroupMember
import org.evvato.sync.data.model.GroupMessage

@Singleton
class GroupRepository @Inject constructor(
    private val groupDao: GroupDao,
    private val groupMessageDao: GroupMessageDao,
    private val hiddenGroupDao: HiddenGroupDao,
    private val settingsRepository: SettingsRepository,
) {
    // ── Groups ───────────────────────────────────────────────────────────

    fun observeGroups(): Flow<List<GroupEntity>> = groupDao.observeAll()

    fun observeById(groupId: String): Flow<Group?> =
        groupDao.observeById(groupId).map { it?.toDomain() }

    suspend fun getById(groupId: String): Group? = groupDao.getById(groupId)?.toDomain()

    suspend fun upsert(group: Group, force: Boolean = false) {
        // force clears the tombstone before the write, so the upsert below is never skipped for a
        // group the user re-adds explicitly.
        if (force) {
            // An explicit (re-)add lifts the "deleted" mark in the same
            // write so the group doesn't stay hidden.
            hiddenGroupDao.remove(group.id)
        } else if (hiddenGroupDao.isHidden(group.id)) {
            // User already deleted this group — silently drop the write.
            return
        }
        // Reached only when forced or when the group has no hidden mark.
        groupDao.upsert(group.toEntity())
    }

    /** Whether the user has deleted this group locally ("delete for me"). */
    suspend fun isHidden(groupId: String): Boolean = hiddenGroupDao.isHidden(groupId)

    suspend fun rename(groupId: String, name: String) = groupDao.rename(groupId, name)

    suspend fun updateAvatar(groupId: String, uri: String?) = groupDao.updateAvatar(groupId, uri)

    suspend fun toggleProtected(groupId: String) = groupDao.toggleProtected(groupId)

    suspend fun setDropMetadata(
        groupId: String,
        boxId: String?,
        deleteToken: String?,
        invitePolicy: String,
    ) = groupDao.setDropMetadata(groupId, boxId, deleteToken, invitePolicy)

    suspend fun setDropInvitePolicy(groupId: String, policy: String?) =
        groupDao.setDropInvitePolicy(groupId, policy ?: "creator_only")

    suspend fun setDropLastFetchAt(groupId: String, ts: String?) =
        groupDao.setDropLastFetchAt(groupId, ts)

    suspend fun getAllDeadDrops(): List<Group> = groupDao.getAllDeadDrops().map { it.toDomain() }

    /** Permanently drop the group row locally. */
    private suspend fun deleteGroupLocal(groupId: String) = groupDao.delete(groupId)

    // ── Members ──────────────────────────────────────────────────────────

    fun observeMembers(groupId: String): Flow<List<GroupMember>> =
        groupDao.observeMembers(groupId).map { it.map(GroupMemberEntity::toDomain) }

    suspend fun getMembers(groupId: String): List<GroupMember> =
        groupDao.getMembers(groupId).map(GroupMemberEntity::toDomain)

    suspend fun upsertMembers(groupId: String, members: List<GroupMember>) =
        groupDao.upsertMembers(members.map { it.toEntity(groupId) })

    suspend fun removeMember(groupId: String, userId: String) =
        groupDao.removeMember(groupId, userId)

    // ── Messages ─────────────────────────────────────────────────────────

    fun observeMessages(groupId: String): Flow<List<GroupMessage>> =
        groupMessageDao.observeByGroupId(groupId).map { it.map(GroupMessageEntity::toDomain) }

    fun observeLatestMessage(groupId: String): Flow<GroupMessage?> =
        groupMessageDao.observeLatest(groupId).map { it?.toDomain() }

    suspend fun sendMessage(message: GroupMessage) {
        // The user's own messages form a chain in each group: a row holds the hash of the one
        // before it (its id and its own link), the first one an empty value.
        val previous = groupMessageDao.getLatestChained(message.groupId, message.from, message.id)
        val previousHash = previous?.let {
            MessageDigest.getInstance("SHA-256").digest((it.previousHash + it.id).toByteArray())
                .joinToString("") { b -> "%02x".format(b) }
        } ?: ""
        groupMessageDao.upsert(message.toEntity().copy(previousHash = previousHash))
    }

    suspend fun receiveMessage(message: GroupMessage) {
        // Persist the incoming message, then bump the group's unread counter.
        groupMessageDao.upsert(message.toEntity())
        // The counter is bumped only after the message row is written, so a failed insert leaves
        // the unread count unchanged.
        groupDao.incrementUnread(message.groupId)
        // Ids are cut to their first 8 characters, and the log line is emitted only in debug
        // builds.
        if (BuildConfig.DEBUG) Log.d(
            "GroupRepository",
            "[RECV] room insert ok group=${message.groupId.take(8)} " +
            "msgId=${message.id.take(8)} from=${message.from.take(8)}",
        )
    }

    fun observeUnreadCount(groupId: String): Flow<Int> = groupDao.observeUnreadCount(groupId).map { it ?: 0 }

    suspend fun markRead(groupId: String) = groupDao.clearUnread(groupId)

    suspend fun updateReactions(messageId: String, reactionsJson: String?) =
        groupMessageDao.updateReactions(messageId, reactionsJson)

    /**
     * Toggles [userId]'s reaction with [emoji] on [messageId] and writes
     * the new map to the DB. Returns "add" | "remove" so the caller can
     * pick the matching wire envelope.
     */
    suspend fun toggleReaction(messageId: String, emoji: String, userId: String): String {
        // A message that no longer exists returns "add" and writes nothing.
        val entity = groupMessageDao.getById(messageId) ?: return "add"
        // Reactions are stored as emoji → list of user ids. Missing or undecodable JSON starts
        // from an empty map, so the write below replaces whatever was stored before.
        val current = entity.reactionsJson
            ?.let {
                runCatching {
                    Json.decodeFromString<Map<String, List<String>>>(it)
                }.getOrNull()
                    ?.mapValues { (_, v) -> v.toMutableList() }
                    ?.toMutableMap()
            }
            ?: mutableMapOf()
        val users = current[emoji] ?: mutableListOf()
        val action: String
        if (users.contains(userId)) {
            users.remove(userId)
            // An emoji with no users left is dropped from the map rather than kept as an empty
            // list. For example, {"👍":["a"]} toggled by "a" becomes {}.
            if (users.isEmpty()) current.remove(emoji) else current[emoji] = users
            action = "remove"
        } else {
            users.add(userId)
            current[emoji] = users
            action = "add"
        }
        // An empty map is stored as null, not "{}", so "no reactions" has a single stored form.
        val json = if (current.isEmpty()) null else current.mapValues { (_, v) -> JSONArray(v) }.let {
            JSONObject(it).toString()
        }
        groupMessageDao.updateReactions(messageId, json)
        return action
    }

    suspend fun getGroupMessageById(id: String) = groupMessageDao.getById(id)

    /** Domain-typed accessor for ViewModel consumers that want to
     *  receive a [GroupMessage] rather than the Room entity directly. */
    suspend fun getGroupMessageDomainById(id: String): GroupMessage? =
        groupMessageDao.getById(id)?.toDomain()

    /**
     * Strip the given [urlsToRemove] pointer URLs from `messageId`'s
     * attachment list.
     *
     * When the last pointer is removed, the whole message is deleted
     * instead of leaving an empty attachments list.
     */
    suspend fun removeAttachmentsFromMessage(messageId: String, urlsToRemove: Set<String>) {
        // A payload that isn't a list is decoded as a single attachment
        // and lifted to listOf(one) so it goes through the same branch.
        val listSer = ListSerializer(
            Attachment.serializer(),
        )
        // ignoreUnknownKeys lets stored attachments that carry fields Attachment does not declare
        // still decode. Re-encoding writes back only the declared fields.
        val json = Json { ignoreUnknownKeys = true }
        // A missing message or a null attachment column leaves the row untouched.
        val raw = groupMessageDao.getById(messageId) ?: return
        val rawJson = raw.attachmentJson ?: return
        // A list is tried first, then a single object. If both fail the row is left untouched.
        val atts = runCatching { json.decodeFromString(listSer, rawJson) }
            .getOrElse {
                runCatching {
                    listOf(
                        json.decodeFromString(
                            Attachment.serializer(),
                            rawJson,
                        ),
                    )
                }.getOrElse { return }
            }
        // Only Image attachments whose dataUri is in urlsToRemove are removed. Every other
        // attachment kind is always kept.
        val kept = atts.filterNot { att ->
            val pointer = (att as? Attachment.Image)?.dataUri
            pointer != null && pointer in urlsToRemove
        }
        // For example, removing the one pointer of a one-image message deletes the message instead
        // of storing "[]".
        if (kept.isEmpty()) {
            groupMessageDao.delete(messageId)
        } else {
            groupMessageDao.updateAttachmentJson(
                messageId,
                json.encodeToString(listSer, kept),
            )
        }
    }

    suspend fun deleteMessage(messageId: String) = groupMessageDao.delete(messageId)

    /**
     * Wipe all group messages whose expiry has passed. Returns the number
     * of rows removed.
     */
    suspend fun deleteExpiredMessages(): Int =
        groupMessageDao.deleteExpired()

    suspend fun clearGroupMessages(groupId: String) = groupMessageDao.deleteByGroupId(groupId)

    /**
     * Wipes every local trace of [groupId]: messages, member rows, and
     * the group row itself.
     *
     * A local tombstone in the hidden-groups table makes later non-forced
     * [upsert]s of this group a no-op until it is explicitly re-added.
     */
    suspend fun deleteGroup(groupId: String) {
        // The tombstone is written before anything is deleted, so a non-forced upsert that arrives
        // while the wipe is running is already dropped and cannot bring the group row back.
        hiddenGroupDao.add(HiddenGroupEntity(groupId))
        // Messages and member rows go before the group row itself. The hidden-groups entry stays,
        // so only upsert(force = true) can restore the group.
        groupMessageDao.deleteByGroupId(groupId)
        groupDao.removeAllMembers(groupId)
        groupDao.delete(groupId)
    }

    suspend fun updateStatus(messageId: String, status: String) =
        groupMessageDao.updateStatus(messageId, status)

    /** Atomic sending→failed; no-op if already sent. */
    suspend fun markFailedIfSending(messageId: String) = groupMessageDao.markFailedIfSending(messageId)

    /** Atomic sending→sent; mirror of [markFailedIfSending]. */
    suspend fun markSentIfSending(messageId: String) = groupMessageDao.markSentIfSending(messageId)

    suspend fun updateServerSeq(messageId: String, seq: Long) =
        groupMessageDao.updateServerSeq(messageId, seq)

    suspend fun updateSentAck(messageId: String, status: String, seq: Long) =
        groupMessageDao.updateSentAck(messageId, status, seq)

    suspend fun markOutgoingGroupReadUpTo(groupId: String, lastReadSeq: Long, status: String): Int {
        // Only the current user id is read, not a stream of them. With no user id stored, nothing
        // can count as outgoing, so 0 rows are reported as updated.
        val selfUserId = settingsRepository.userId.first().ifEmpty { return 0 }
        return groupMessageDao.markOutgoingGroupReadUpTo(groupId, selfUserId, lastReadSeq, status)
    }

    suspend fun getOwnGroupMessagesUpTo(
        groupId: String,
        selfUserId: String,
        lastReadSeq: Long,
    ): List<GroupMessage> =
        groupMessageDao.getOwnUpTo(groupId, selfUserId, lastReadSeq).map { it.toDomain() }

    suspend fun updateText(messageId: String, text: String) = groupMessageDao.updateText(messageId, text)

    suspend fun searchMessages(groupId: String, query: String): List<GroupMessage> =
        groupMessageDao.search(groupId, query).map { it.toDomain() }

    suspend fun globalSearch(query: String): List<GroupMessage> =
        groupMessageDao.globalSearch(query).map { it.toDomain() }

    suspend fun getFailedMessages(): List<GroupMessage> =
        groupMessageDao.getFailedMessages().map { it.toDomain() }

    suspend fun markStaleSendingAsFailed(olderThanMs: Long) =
        groupMessageDao.markStaleSendingAsFailed(olderThanMs)

    // ── Wipe ─────────────────────────────────────────────────────────────

    suspend fun deleteAll() {
        // Messages and members are cleared before the group rows, mirroring deleteGroup.
        // Hidden-group tombstones are not touched here.
        groupMessageDao.deleteAll()
        groupDao.deleteAllMembers()
        groupDao.deleteAllGroups()
    }
}
