/*
 * Pulls contacts and groups from the sync API into the local contact and group repositories.
 * syncContacts applies each returned contact's nickname and deleted flag. syncGroups fetches full
 * info only for groups not yet stored locally, and only fetches an avatar for stored groups that
 * have none. Both methods catch and log every exception, so callers never see a failure, and
 * writes made before a failure stay in place.
 */
package org.evvato.sync.data.repository.messaging

import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.network.api.SyncApi

@Singleton
class MessagePipelineImpl @Inject constructor(
    private val api: SyncApi,
    private val contactRepository: ContactRepository,
    private val groupRepository: GroupRepository
) {
    // ── Sync ──────────────────────────────────────────────────────────────────

    suspend fun syncContacts() {
        try {
            val response = api.getRelatedContacts()
            for (contact in response.contacts) {
                // The nickname is written for every contact, including deleted ones, before the
                // deleted flag is set.
                contactRepository.insertOrUpdateNickname(contact.id, contact.nickname)
                if (contact.is_deleted) {
                    // Only a true flag is applied, so a contact arriving with is_deleted false
                    // does not clear an earlier deleted mark.
                    contactRepository.setDeleted(contact.id, true)
                }
            }
            if (response.contacts.isNotEmpty()) {
                android.util.Log.d("MsgPipeline", "Synced ${response.contacts.size} contacts from server")
            }
        } catch (e: Exception) {
            android.util.Log.w("MsgPipeline", "Contact sync failed: ${e.message}")
        }
    }

    suspend fun syncGroups() {
        try {
            val groups = api.getGroups()
            for (groupDto in groups.groups) {
                // Stored groups are skipped here, so name or member changes on the server are not
                // pulled in.
                val existing = groupRepository.getById(groupDto.id)
                if (existing != null) {
                    if (existing.avatarUri == null) fetchAndApplyGroupAvatar(groupDto.id)
                    continue
                }
                // Each new group has its own try, so a failing group is logged and the loop moves
                // on to the next one.
                try {
                    val info = api.getGroupInfo(groupDto.id)
                    groupRepository.upsert(
                        org.evvato.sync.data.model.Group(
                            id = info.id,
                            name = info.name,
                            createdBy = info.createdBy,
                            createdAt = try {
                                // A createdAt that does not parse falls back to the current time
                                // instead of failing the group.
                                java.time.Instant.parse(info.createdAt).toEpochMilli()
                            } catch (_: Exception) {
                                System.currentTimeMillis()
                            }
                        ),
                        isActive = true
                    )
                    groupRepository.upsertMembers(
                        info.id,
                        info.members.map { m ->
                            org.evvato.sync.data.model.GroupMember(
                                userId = m.userId,
                                nickname = m.nickname,
                                role = if (m.role == "admin") org.evvato.sync.data.model.GroupRole.ADMIN
                                       else org.evvato.sync.data.model.GroupRole.MEMBER
                            )
                        }
                    )
                    android.util.Log.d("MsgPipeline", "Synced new group '${info.name}' with ${info.members.size} members")
                    // Load avatar for this newly discovered group
                    fetchAndApplyGroupAvatar(info.id)
                } catch (e: Exception) {
                    // Only the first 8 characters of the id are logged.
                    android.util.Log.w("MsgPipeline", "Failed to sync group ${groupDto.id.take(8)}: ${e.message}")
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("MsgPipeline", "Group sync failed: ${e.message}")
        }
    }

}
