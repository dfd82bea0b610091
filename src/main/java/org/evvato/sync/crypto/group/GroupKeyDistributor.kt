package org.evvato.sync.crypto.group

import android.util.Base64
import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject
import org.evvato.sync.crypto.signal.SignalManager

/**
 * Distributes group encryption keys to group members.
 *
 * Builds and parses key distribution payloads and stores received or
 * newly generated group keys locally.
 */
@Singleton
class GroupKeyDistributor @Inject constructor(
    private val signalManager: SignalManager,
    private val groupKeyStore: GroupKeyStore,
    private val groupCryptoManager: GroupCryptoManager
) {
    companion object {
        private const val TAG = "GroupKeyDist"
        const val KEY_MESSAGE_TYPE = "group_key"
    }

    /**
     * Creates a key distribution payload for a group.
     *
     * @param groupId The group ID
     * @param groupName The group name
     * @param keyData The raw group key bytes
     * @param isDeadDrop Whether this is a dead-drop group
     * @param boxId Dead-drop inbox ID
     * @param invitePolicy Dead-drop invite policy
     */
    fun createKeyDistributionPayload(
        groupId: String,
        groupName: String,
        keyData: ByteArray,
        isDeadDrop: Boolean = false,
        boxId: String? = null,
        invitePolicy: String? = null
    ): String {
        val payload = JSONObject().apply {
            put("__type", KEY_MESSAGE_TYPE)
            put("groupId", groupId)
            put("groupName", groupName)
            put("key", Base64.encodeToString(keyData, Base64.NO_WRAP))
            if (isDeadDrop) {
                put("isDeadDrop", true)
                boxId?.let { put("boxId", it) }
                invitePolicy?.let { put("invitePolicy", it) }
            }
        }
        return payload.toString()
    }

    /**
     * Checks if a decrypted plaintext message is a key distribution message.
     */
    fun isKeyDistribution(plaintext: String): Boolean {
        return try {
            val json = JSONObject(plaintext)
            json.optString("__type") == KEY_MESSAGE_TYPE
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Processes a received key distribution message.
     * Stores the group key locally.
     *
     * @return The parsed key details, or null if parsing failed
     */
    suspend fun processKeyDistribution(plaintext: String): ProcessedKey? {
        return try {
            val json = JSONObject(plaintext)
            if (json.optString("__type") != KEY_MESSAGE_TYPE) return null

            val groupId = json.getString("groupId")
            val groupName = json.getString("groupName")
            val keyData = Base64.decode(json.getString("key"), Base64.NO_WRAP)

            if (keyData.size != 32) {
                Log.w(TAG, "Invalid group key size: ${keyData.size}")
                return null
            }

            groupKeyStore.storeKey(groupId, keyData)
            Log.d(TAG, "Received group key for '$groupName' ($groupId)")

            ProcessedKey(
                groupId = groupId,
                groupName = groupName,
                isDeadDrop = json.optBoolean("isDeadDrop", false),
                boxId = json.optString("boxId").ifEmpty { null },
                invitePolicy = json.optString("invitePolicy").ifEmpty { null }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to process key distribution: ${e.message}")
            null
        }
    }

    /**
     * For a new group creation or key rotation:
     * Generate and store a new group key and return the distribution payload
     * for each member.
     *
     * @param groupId Group ID
     * @param groupName Group name
     * @param memberIds Member IDs
     * @param isDeadDrop Whether this is a dead-drop group
     * @param boxId Dead-drop inbox ID
     * @param invitePolicy Dead-drop invite policy
     * @return Map of memberId → key distribution payload (plaintext)
     */
    suspend fun distributeNewKey(
        groupId: String,
        groupName: String,
        memberIds: List<String>,
        isDeadDrop: Boolean = false,
        boxId: String? = null,
        invitePolicy: String? = null
    ): Map<String, String> {
        // Generate and store the key
        val newKey = groupCryptoManager.generateGroupKey()
        groupKeyStore.storeKey(groupId, newKey)

        // Create the distribution payload (same payload for all members)
        val payload = createKeyDistributionPayload(
            groupId = groupId,
            groupName = groupName,
            keyData = newKey,
            isDeadDrop = isDeadDrop,
            boxId = boxId,
            invitePolicy = invitePolicy
        )

        // Return the payload for each member
        return memberIds.associateWith { payload }
    }

    data class ProcessedKey(
        val groupId: String,
        val groupName: String,
        val isDeadDrop: Boolean,
        val boxId: String?,
        val invitePolicy: String?
    )
}
