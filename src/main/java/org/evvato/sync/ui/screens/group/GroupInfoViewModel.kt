/*
 * Backs a group details screen by exposing the group and its member list as StateFlows and by
 * running the actions a user can take on the group. The member list merges stored membership,
 * contacts, the user's own avatar and the app mode. The member count, admin status and addable
 * contacts are all derived from that merged list. Membership changes go to the server first unless
 * the group is a dead drop, then to the local repository, and then trigger a key rotation. Delete
 * and leave run under NonCancellable and call onDone on the main dispatcher when finished.
 */
package org.evvato.sync.ui.screens.group

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.evvato.sync.crypto.group.GroupKeyRotator
import org.evvato.sync.crypto.group.GroupKeyStore
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.Group
import org.evvato.sync.data.model.GroupMember
import org.evvato.sync.data.model.GroupRole
import org.evvato.sync.data.repository.AppMode
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.data.repository.guestPseudonym
import org.evvato.sync.network.api.DropApi
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.UpdatePolicyRequest
import org.evvato.sync.network.api.dto.AddGroupMemberRequest

@HiltViewModel
class GroupInfoViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val groupRepository: GroupRepository,
    private val contactRepository: ContactRepository,
    private val settingsRepository: SettingsRepository,
    private val keyRotator: GroupKeyRotator,
    private val groupKeyStore: GroupKeyStore,
    private val api: SyncApi,
    private val dropApi: DropApi,
    private val messagePipeline: MessagePipeline,
    val sessionState: SessionState,
) : ViewModel() {

    /**
     * If the saved state has no groupId, this is an empty string, and every flow and action below
     * then works with that empty id.
     */
    val groupId: String = savedStateHandle["groupId"] ?: ""

    /**
     * Holds null until the repository first emits; upstream collection stops five seconds after
     * the last subscriber leaves.
     */
    val group: StateFlow<Group?> = groupRepository.observeById(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Recomputed whenever any of the four sources emits; the user's own id is read once per
     * recomputation through first().
     */
    val members: StateFlow<List<GroupMember>> =
        combine(
            groupRepository.observeMembers(groupId),
            contactRepository.observeAll(),
            settingsRepository.avatarUri,
            sessionState.appMode
        ) { members, contacts, ownAvatar, mode ->
            val ownUserId = settingsRepository.userId.first() ?: ""
            val contactMap = contacts.associateBy { it.userId }
            // Only in guest mode are shielded contacts collected; in any other mode the set is
            // empty and no pseudonyms are applied.
            val shieldedIds = if (mode == AppMode.GUEST) contacts.filter { it.isShielded }.map { it.userId }.toSet()
                              else emptySet()
            members.map { m ->
                when {
                    // Checked before the contact merge, so a shielded member gets a pseudonym and
                    // no avatar even when the contact has an alias or avatar.
                    m.userId in shieldedIds -> m.copy(nickname = guestPseudonym(m.userId), avatarUri = null)
                    // The user's own entry takes the avatar from settings, falling back to the
                    // stored one when settings has none.
                    m.userId == ownUserId   -> m.copy(avatarUri = ownAvatar ?: m.avatarUri)
                    else -> contactMap[m.userId]?.let { c ->
                        m.copy(nickname = c.alias ?: c.nickname,
                               isOnline = c.isOnline,
                               avatarUri = c.avatarUri ?: m.avatarUri,
                               lastSeen = c.lastSeen)
                    } ?: m
                }
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Counts the merged list, so it reads 0 until members first emits.
     */
    val memberCount: StateFlow<Int> = members
        .map { it.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    val currentUserId: StateFlow<String> = settingsRepository.userId
        .map { it ?: "" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    /**
     * True only when the user's own entry has role ADMIN; false while members is still empty.
     */
    val isCurrentUserAdmin: StateFlow<Boolean> = members
        .map { list ->
            val uid = settingsRepository.userId.first() ?: ""
            list.any { it.userId == uid && it.role == GroupRole.ADMIN }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val availableContacts: StateFlow<List<Contact>> =
        combine(contactRepository.observeAll(), members) { contacts, members ->
            val memberIds = members.map { it.userId }.toSet()
            // Contacts that are not yet members; for example, contacts A, B, C with member B leave
            // A and C.
            contacts.filter { it.userId !in memberIds }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())


    fun renameGroup(newName: String) {
        // Whitespace-only or empty names are ignored without any feedback.
        val trimmed = newName.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            groupRepository.rename(groupId, trimmed)
        }
    }

    /**
     * A null uri clears the avatar locally and is not broadcast.
     */
    fun updateAvatar(uri: String?) {
        viewModelScope.launch {
            groupRepository.updateAvatar(groupId, uri)
            if (uri != null) messagePipeline.broadcastGroupAvatar(groupId, uri)
        }
    }

    fun toggleProtected() {
        viewModelScope.launch {
            groupRepository.toggleProtected(groupId)
        }
    }

    fun addMembers(userIds: Set<String>) {
        viewModelScope.launch {
            val contacts = contactRepository.observeAll().first()
            // Ids without a matching contact are dropped silently.
            val memberList = userIds.mapNotNull { uid ->
                val c = contacts.find { it.userId == uid } ?: return@mapNotNull null
                GroupMember(
                    userId   = c.userId,
                    nickname = c.alias ?: c.nickname,
                    role     = GroupRole.MEMBER
                )
            }
            if (memberList.isEmpty()) return@launch
            // The server is told first, as removal does; dead drops have no server member list.
            val added = if (group.value?.isDeadDrop != true) memberList.filter { m ->
                try { api.addGroupMember(groupId, AddGroupMemberRequest(m.userId)); true } catch (e: Exception) { false }
            } else memberList
            if (added.isEmpty()) return@launch
            groupRepository.upsertMembers(groupId, added)
            // Rotation runs only after the new members are stored locally.
            keyRotator.rotate(groupId)
        }
    }

    fun removeMember(userId: String) {
        viewModelScope.launch {
            if (group.value?.isDeadDrop != true) {
                // A server failure is ignored, so local removal and rotation still happen.
                try { api.removeGroupMember(groupId, userId) } catch (e: Exception) {}
            }
            groupRepository.removeMember(groupId, userId)
            keyRotator.rotate(groupId)
        }
    }

    fun deleteGroup(onDone: () -> Unit = {}) {
        viewModelScope.launch(NonCancellable) {
            val g      = group.value
            // With no stored user id nothing is done and onDone is never called.
            val userId = settingsRepository.userId.first() ?: return@launch
            if (g?.isDeadDrop == true) {
                // The drop box is destroyed only when both its id and its delete token are known;
                // otherwise only the local copy is deleted.
                val boxId = g.dropBoxId; val token = g.dropDeleteToken
                if (boxId != null && token != null) {
                    try { dropApi.destroy(boxId, token) } catch (e: Exception) {}
                }
            } else {
                // For a normal group, deletion on the server side consists of removing the user's
                // own membership.
                try { api.removeGroupMember(groupId, userId) } catch (e: Exception) {}
            }
            groupRepository.deleteGroup(groupId)
            withContext(Dispatchers.Main) { onDone() }
        }
    }

    // Runs under NonCancellable so the work completes even if the scope is cancelled.
    fun leaveGroup(onDone: () -> Unit = {}) {
        viewModelScope.launch(NonCancellable) {
            val g      = group.value
            val userId = settingsRepository.userId.first() ?: return@launch
            // Leaving a dead drop only deletes the local group, with no rotation, server call or
            // key deletion.
            if (g?.isDeadDrop == true) {
                groupRepository.deleteGroup(groupId)
            } else {
                // Order is rotate, then server removal, then local group deletion, and finally
                // deletion of the stored keys.
                keyRotator.rotate(groupId)
                try { api.removeGroupMember(groupId, userId) } catch (e: Exception) {}
                groupRepository.deleteGroup(groupId)
                groupKeyStore.deleteKeys(groupId)
            }
            withContext(Dispatchers.Main) { onDone() }
        }
    }

    fun toggleDropInvitePolicy() {
        viewModelScope.launch {
            val g = group.value ?: return@launch
            if (!g.isDeadDrop) return@launch
            val boxId = g.dropBoxId ?: return@launch
            val token = g.dropDeleteToken ?: return@launch
            // Toggles between the two values; any other stored value, including null, becomes
            // "creator_only".
            val next  = if (g.dropInvitePolicy == "creator_only") "anyone" else "creator_only"
            // The local policy changes only after the server call succeeds; on failure both stay
            // unchanged and nothing is reported.
            try {
                dropApi.updatePolicy(boxId, token, UpdatePolicyRequest(next))
                groupRepository.setDropInvitePolicy(groupId, next)
            } catch (e: Exception) {}
        }
    }

    fun clearGroupChat() {
        viewModelScope.launch {
            // Removes only the messages; the group and its members are kept.
            groupRepository.clearGroupMessages(groupId)
        }
    }
}
