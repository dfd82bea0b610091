package org.evvato.sync.data.repository.messaging

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.UploadAvatarRequest
import org.evvato.sync.network.api.dto.UploadGroupAvatarRequest
import org.evvato.sync.network.ws.WsEvent
import org.evvato.sync.network.ws.WsManager

/**
 * Message pipeline. Among other things it handles incoming and outgoing
 * avatar updates: decoding and storing avatar images, fetching group avatars
 * from the server, and broadcasting avatar changes over the websocket.
 */
@Singleton
class MessagePipelineImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val wsManager: WsManager,
    private val api: SyncApi,
    private val contactRepository: ContactRepository,
    private val groupRepository: GroupRepository,
    private val settingsRepository: SettingsRepository,
) {
        /**
         * Decodes a contact's avatar pushed over the websocket and stores it as
         * avatars/contact_<sender>.jpg under filesDir, then gives the local URI to
         * contactRepository. Every failure along the way is logged and swallowed, so the caller
         * never sees an exception.
         */
        private suspend fun handleAvatarUpdate(event: WsEvent.AvatarUpdate) {
        try {
            val avatar = event.avatar
            if (avatar.isBlank()) return

            // The empty default means input without a "base64," marker ends here. For example,
            // "data:image/jpeg;base64,QUJD" yields "QUJD"; only the text after the first marker is
            // kept.
            val base64Part = avatar.substringAfter("base64,", "")
            if (base64Part.isEmpty()) return

            // Malformed base64 makes decode throw IllegalArgumentException, which the outer catch
            // logs.
            val bytes = Base64.decode(base64Part, Base64.NO_WRAP)
            val avatarDir = File(appContext.filesDir, "avatars").apply { mkdirs() }
            // The sender id becomes part of a file name, so it goes through avatarFileIn. An id
            // containing "../" or "/" fails the check there and is only logged.
            val avatarFile = avatarFileIn(avatarDir, "contact_${event.from}.jpg")
            // writeBytes replaces any earlier file for the same sender, so each contact keeps at
            // most one avatar file.
            avatarFile.writeBytes(bytes)

            // The path stays the same across updates, so the appended "?t=<millis>" makes each
            // stored URI string differ. The broadcast methods strip this suffix again with
            // substringBefore("?").
            val localUri = avatarFile.toURI().toString() + "?t=${System.currentTimeMillis()}"
            contactRepository.setAvatarUriFromRemote(event.from, localUri)

            // Only the first 8 characters of the sender id are logged.
            Log.d(TAG, "Avatar received from ${event.from.take(8)}, saved ${bytes.size} bytes")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to handle avatar update: ${e.message}")
        }
    }

    /** Handle a remote group avatar update - decode the base64 image, persist as group_<id>.jpg, update group entity. */
        private suspend fun handleGroupAvatarUpdate(event: WsEvent.GroupAvatarUpdate) {
        try {
            val avatar = event.avatar
            if (avatar.isBlank()) return
            // Uses the same prefix parsing as the contact path: a missing "base64," marker or an
            // empty payload stops here without touching the group.
            val base64Part = avatar.substringAfter("base64,", "")
            if (base64Part.isEmpty()) return
            val bytes = Base64.decode(base64Part, Base64.NO_WRAP)
            val avatarDir = File(appContext.filesDir, "avatars").apply { mkdirs() }
            // The group id is checked by avatarFileIn just like a contact id.
            val avatarFile = avatarFileIn(avatarDir, "group_${event.groupId}.jpg")
            avatarFile.writeBytes(bytes)
            val localUri = avatarFile.toURI().toString() + "?t=${System.currentTimeMillis()}"
            groupRepository.updateAvatar(event.groupId, localUri)
            Log.d(TAG, "Group avatar received for ${event.groupId}, saved ${bytes.size} bytes")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to handle group avatar update: ${e.message}")
        }
    }

    /** Fetch a group's current avatar from the server and persist it locally. */
        private suspend fun fetchAndApplyGroupAvatar(groupId: String) {
        try {
            // A non-2xx response or a null body returns silently, leaving any existing local group
            // avatar unchanged.
            val response = api.fetchGroupAvatar(groupId)
            if (!response.isSuccessful) return
            val body = response.body() ?: return
            // The server value must carry the "base64," marker. A bare base64 string yields an
            // empty part and is ignored.
            val base64Part = body.avatarBase64.substringAfter("base64,", "")
            if (base64Part.isEmpty()) return
            val bytes = Base64.decode(base64Part, Base64.NO_WRAP)
            val avatarDir = File(appContext.filesDir, "avatars").apply { mkdirs() }
            // This is the same file name the websocket handler uses, so the fetched image and a
            // pushed image overwrite each other.
            val avatarFile = avatarFileIn(avatarDir, "group_${groupId}.jpg")
            avatarFile.writeBytes(bytes)
            val localUri = avatarFile.toURI().toString() + "?t=${System.currentTimeMillis()}"
            groupRepository.updateAvatar(groupId, localUri)
            Log.d(TAG, "Fetched group avatar for $groupId (${bytes.size} bytes)")
        } catch (e: Exception) {
            Log.w(TAG, "fetchAndApplyGroupAvatar failed for $groupId: ${e.message}")
        }
    }

    /**
     * Broadcast a group avatar update to group members via WebSocket.
     */
        suspend fun broadcastGroupAvatar(groupId: String, avatarUri: String) {
        try {
            // Removes the "?t=" suffix added when the avatar was saved. For example,
            // "file:/x/avatars/group_g1.jpg?t=5" gives the path "/x/avatars/group_g1.jpg".
            val stripped = avatarUri.substringBefore("?")
            val uri = Uri.parse(stripped)
            // A URI with no path component ends the call with no upload and no broadcast.
            val path = uri.path ?: return
            val file = File(path)
            if (!file.exists()) return
            val bytes = file.readBytes()
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // The MIME type is always written as image/jpeg. Receivers only read what follows
            // "base64,".
            val data = "data:image/jpeg;base64,$b64"
            // Persist to the server as well; a failed upload is only logged
            // and the WS broadcast still goes out.
            try {
                api.uploadGroupAvatar(groupId, UploadGroupAvatarRequest(data))
            } catch (e: Exception) {
                Log.w(TAG, "Failed to persist group avatar to server: ${e.message}")
            }
            // Here the server upload runs before the websocket send; in broadcastOwnAvatar the
            // order is reversed.
            wsManager.send("group_avatar_update", mapOf("groupId" to groupId, "avatar" to data))
            Log.d(TAG, "Broadcast group avatar $groupId (${bytes.size} bytes)")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to broadcast group avatar: ${e.message}")
        }
    }

    /**
     * Broadcast own avatar to contacts via WebSocket.
     * Sent as message type "avatar_update" with the data URI under the "avatar" key.
     */
        private suspend fun broadcastOwnAvatar() {
        try {
            // first() reads the current setting once. A null avatar URI means there is nothing to
            // broadcast.
            val avatarUri = settingsRepository.getAvatarUri().first() ?: return
            val stripped = avatarUri.substringBefore("?")
            val uri = Uri.parse(stripped)
            val path = uri.path ?: return
            val file = File(path)
            if (!file.exists()) return
            val bytes = file.readBytes()
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            val dataUri = "data:image/jpeg;base64,$b64"
            // The send happens before the upload, so contacts get the avatar even if the upload
            // then fails.
            wsManager.send("avatar_update", mapOf("avatar" to dataUri))
            // Also upload to the server; a failed upload is only logged.
            try {
                api.uploadAvatar(UploadAvatarRequest(avatar = dataUri))
            } catch (e: Exception) {
                Log.w(TAG, "Avatar server-upload failed: ${e.message}")
            }
            Log.d(TAG, "Broadcast own avatar (${bytes.size} bytes)")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to broadcast avatar: ${e.message}")
        }
    }

    /** Resolve an avatar file name inside [dir], rejecting names that lead outside it. */
    private fun avatarFileIn(dir: File, name: String): File {
        val file = File(dir, name)
        // Comparing canonical forms resolves ".." and links. Any name that lands outside the
        // directory, or in a subdirectory of it, fails the check. The resulting
        // IllegalArgumentException is caught by each caller.
        require(file.canonicalFile.parentFile == dir.canonicalFile) { "Invalid avatar file name" }
        return file
    }

    private companion object {
        /**
         * This is the single log tag shared by all avatar paths in the class.
         */
        const val TAG = "MsgPipeline"
    }
}
