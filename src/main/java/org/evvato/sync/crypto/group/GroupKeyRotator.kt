package org.evvato.sync.crypto.group

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlin.coroutines.cancellation.CancellationException
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.data.repository.SettingsRepository

/**
 * Group-key rotation orchestrator.
 *
 * Performs one rotation step: has [GroupKeyDistributor] produce a fresh key for
 * the group and hands a copy to every current member.
 */
@Singleton
class GroupKeyRotator @Inject constructor(
    private val groupRepository: GroupRepository,
    private val keyDistributor: GroupKeyDistributor,
    private val messagePipeline: MessagePipeline,
    private val settingsRepository: SettingsRepository
) {
    /**
     * Rotate the key for [groupId] and deliver it to every current non-self
     * member.
     *
     * A delivery error for one member is logged and skipped so the remaining
     * members still receive the key. Returns true if the key was rotated and
     * fanned out; false if the group is missing, is a dead drop, or has no peers.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun rotate(groupId: String): Boolean {
        val group = groupRepository.getById(groupId) ?: run {
            Log.w(TAG, "Group $groupId not found, skipping rotation")
            return false
        }
        // Dead-drop groups never rotate and report false like a missing group.
        if (group.isDeadDrop) return false

        // A missing user id becomes "", and blank ids are filtered out below, so no real member is
        // excluded as self.
        val selfId = settingsRepository.userId.first().orEmpty()
        val members = groupRepository.getMembers(groupId)
        // Every member except self needs the new key.
        val memberIds = members
            .map { it.userId }
            .filter { it.isNotBlank() && it != selfId }

        if (memberIds.isEmpty()) {
            Log.d(TAG, "No peers in $groupId, skipping rotation")
            return false
        }

        val payloadByMember = keyDistributor.distributeNewKey(
            groupId = groupId,
            groupName = group.name,
            memberIds = memberIds
        )
        // Only members present in the returned map get a message. A member the distributor leaves
        // out is neither sent the key nor logged here.
        for ((memberId, keyPayload) in payloadByMember) {
            try {
                messagePipeline.sendGroupKeyToMember(memberId, keyPayload)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the first 8 characters of the member id are logged.
                Log.w(TAG, "Failed to hand rotated key to ${memberId.take(8)}: ${e.message}")
            }
        }
        // The count logged is the number of peers targeted, not the number of successful
        // deliveries.
        Log.d(TAG, "Rotated key for group $groupId (${memberIds.size} peers)")
        return true
    }

    companion object {
        private const val TAG = "GroupKeyRotator"
    }
}
