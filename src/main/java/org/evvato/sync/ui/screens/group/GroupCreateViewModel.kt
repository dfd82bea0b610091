package org.evvato.sync.ui.screens.group

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.evvato.sync.crypto.group.GroupKeyDistributor
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.Group
import org.evvato.sync.data.model.GroupMember
import org.evvato.sync.data.model.GroupRole
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.api.CreateDropRequest
import org.evvato.sync.network.api.DropApi
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.CreateGroupRequest

@HiltViewModel
class GroupCreateViewModel @Inject constructor(
    private val contactRepository: ContactRepository,
    private val groupRepository: GroupRepository,
    private val settingsRepository: SettingsRepository,
    private val api: SyncApi,
    private val dropApi: DropApi,
    private val messagePipeline: MessagePipeline,
    private val groupKeyDistributor: GroupKeyDistributor
) : ViewModel() {

    /**
     * Keeps the contact query running for 5 seconds after the last subscriber leaves, so a short
     * screen rotation does not restart it.
     */
    val contacts: StateFlow<List<Contact>> = contactRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _groupName = MutableStateFlow("")
    val groupName: StateFlow<String> = _groupName.asStateFlow()

    private val _selectedContacts = MutableStateFlow<Set<String>>(emptySet())
    val selectedContacts: StateFlow<Set<String>> = _selectedContacts.asStateFlow()

    private val _isProtected = MutableStateFlow(true)
    val isProtected: StateFlow<Boolean> = _isProtected.asStateFlow()

    private val _adminOnlyAdd = MutableStateFlow(true)
    val adminOnlyAdd: StateFlow<Boolean> = _adminOnlyAdd.asStateFlow()

    private val _isDeadDrop = MutableStateFlow(false)
    val isDeadDrop: StateFlow<Boolean> = _isDeadDrop.asStateFlow()

    private val _isCreating = MutableStateFlow(false)
    val isCreating: StateFlow<Boolean> = _isCreating.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // File URI for an avatar picked during the create dialog. Applied inside createGroup
    // once the real groupId is known.
    private val _pendingAvatarUri = MutableStateFlow<String?>(null)
    val pendingAvatarUri: StateFlow<String?> = _pendingAvatarUri.asStateFlow()

    fun setPendingAvatar(uri: String?) {
        _pendingAvatarUri.value = uri
    }

    fun onNameChange(name: String) { _groupName.value = name; _error.value = null }
    fun onSelectionChanged(ids: Set<String>) { _selectedContacts.value = ids }
    fun toggleProtected(value: Boolean) { _isProtected.value = value }
    fun toggleAdminOnlyAdd(value: Boolean) { _adminOnlyAdd.value = value }
    fun toggleDeadDrop(value: Boolean) {
        _isDeadDrop.value = value
        // Turning dead drop on forces protection on, but turning it off leaves protection as it
        // is, so the user has to switch protection off separately.
        if (value) _isProtected.value = true
    }
    fun clearError() { _error.value = null }

    /**
     * A name made only of whitespace does not count, which matches the trim applied when the group
     * is created.
     */
    fun canCreate(): Boolean = _groupName.value.isNotBlank() && _selectedContacts.value.isNotEmpty()

    // Moves the picker's temp avatar to the final group avatar file and broadcasts it to members.
    // Any failure is non-fatal (group still created).
    private suspend fun applyPendingAvatar(groupId: String, uri: String) {
        try {
            // Drops any query such as the "?t=" cache-buster so that only the file path is parsed.
            val tempUri = uri.substringBefore("?")
            val srcPath = Uri.parse(tempUri).path ?: return
            val src = File(srcPath)
            if (!src.exists()) return
            val dst = File(src.parentFile, "group_avatar_$groupId.jpg")
            // Removes the old avatar for this group first; the copy below also overwrites, so the
            // file is replaced either way.
            if (dst.exists()) dst.delete()
            src.copyTo(dst, overwrite = true)
            // The temp file is deleted only after the copy succeeds; if the copy throws, the
            // source is kept.
            src.delete()
            // The new "?t=" timestamp gives every update a different URI string, so observers that
            // compare URIs see a change even though the file name per group stays fixed.
            val finalUri = dst.toURI().toString() + "?t=${System.currentTimeMillis()}"
            groupRepository.updateAvatar(groupId, finalUri)
            messagePipeline.broadcastGroupAvatar(groupId, finalUri)
        } catch (e: Exception) {
            // best-effort: group creation already succeeded
        }
    }

    fun createGroup(onCreated: (groupId: String) -> Unit) {
        if (!canCreate()) return
        // Returns while a creation is running; the flag is set to true only inside the launched
        // coroutine.
        if (_isCreating.value) return // guard against a concurrent second call

        viewModelScope.launch {
            _isCreating.value = true
            _error.value = null

            try {
                // Falls back to an empty ID when no user ID is stored, and that empty ID is used
                // as the admin ID.
                val currentUserId = settingsRepository.userId.first() ?: ""
                val memberUserIds = _selectedContacts.value.toList()
                val name = _groupName.value.trim()

                // A dead drop's ID is a UUID made on this device; a regular group's ID comes from
                // the server.
                val groupId = if (_isDeadDrop.value) {
                    createDeadDrop(currentUserId, name, memberUserIds)
                } else {
                    createRegularGroup(currentUserId, name, memberUserIds)
                }

                // Attach the optional avatar chosen at creation, now that groupId is known.
                _pendingAvatarUri.value?.let { applyPendingAvatar(groupId, it) }

                // Set the creating flag false before navigating away.
                _isCreating.value = false
                onCreated(groupId)
            } catch (e: Exception) {
                // The exception message may be null, in which case a generic error text is shown.
                _error.value = e.message ?: "Group creation failed"
                _isCreating.value = false
            }
        }
    }

    // Returns the server-assigned group ID.
    // The group and member records are saved locally before the keys are distributed.
    private suspend fun createRegularGroup(
        currentUserId: String,
        name: String,
        memberUserIds: List<String>
    ): String {
        val response = api.createGroup(CreateGroupRequest(name = name, members = memberUserIds))
        val groupId = response.id

        // Save group locally.
        val createdAt = try {
            // Falls back to the local clock if the server timestamp is missing or not in ISO-8601
            // form.
            Instant.parse(response.createdAt).toEpochMilli()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }

        groupRepository.upsert(
            Group(
                id = groupId,
                name = response.name,
                createdBy = currentUserId,
                createdAt = createdAt,
                isDeadDrop = false
            )
        )

        // Save members locally.
        val members = response.members.map { dto ->
            GroupMember(
                userId = dto.userId,
                nickname = dto.nickname,
                role = if (dto.role == "admin") GroupRole.ADMIN else GroupRole.MEMBER
            )
        }
        groupRepository.upsertMembers(groupId, members)

        // Create a new group key and send it to each member.
        val keyPayloads = groupKeyDistributor.distributeNewKey(
            groupId = groupId,
            groupName = response.name,
            memberIds = memberUserIds
        )
        // This does not throw when sending to one member fails, so one unreachable member does not
        // fail the whole creation.
        distributeKeys(keyPayloads)
        return groupId
    }

    private suspend fun createDeadDrop(
        currentUserId: String,
        name: String,
        memberUserIds: List<String>
    ): String {
        val dropId = UUID.randomUUID().toString()
        // The requested policy is also passed to key distribution below, while the local record
        // stores the policy the server sent back.
        val invitePolicy = if (_adminOnlyAdd.value) "creator_only" else "anyone"

        val response = dropApi.create(CreateDropRequest(boxId = dropId, invitePolicy = invitePolicy))
        // The local group ID is the client UUID, and the server's boxId is stored separately in
        // dropBoxId.
        groupRepository.upsert(
            Group(
                id = dropId,
                name = name,
                createdBy = currentUserId,
                createdAt = System.currentTimeMillis(),
                isDeadDrop = true,
                dropBoxId = response.boxId,
                dropDeleteToken = response.deleteToken,
                dropInvitePolicy = response.invitePolicy
            )
        )

        // Save creator as admin.
        val nickname = settingsRepository.nickname.first() ?: ""
        val creatorMember = GroupMember(
            userId = currentUserId,
            nickname = nickname,
            role = GroupRole.ADMIN
        )

        // Resolve the selected contacts by their user IDs; unknown ones are skipped.
        val selectedMembers = memberUserIds.mapNotNull { userId ->
            val contact = contactRepository.getById(userId) ?: return@mapNotNull null
            GroupMember(userId = userId, nickname = contact.nickname, role = GroupRole.MEMBER)
        }

        // The creator comes first and is the only ADMIN in the list.
        groupRepository.upsertMembers(dropId, listOf(creatorMember) + selectedMembers)

        // Create a new group key and send it to each member.
        val keyPayloads = groupKeyDistributor.distributeNewKey(
            groupId = dropId,
            groupName = name,
            memberIds = memberUserIds,
            isDeadDrop = true,
            boxId = dropId,
            invitePolicy = invitePolicy
        )
        distributeKeys(keyPayloads)
        return dropId
    }

    // Sends each member its key payload; a failure for one member is logged and skipped.
    private suspend fun distributeKeys(keyPayloads: Map<String, String>) {
        for ((targetId, content) in keyPayloads) {
            try {
                messagePipeline.sendGroupKeyToMember(targetId, content)
            } catch (e: Exception) {
                // Only the first 8 characters of the target ID are written to the log.
                Log.w("GroupCreate", "Key distribution to ${targetId.take(8)} failed: ${e.message}")
            }
        }
    }
}
