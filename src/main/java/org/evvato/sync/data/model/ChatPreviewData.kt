/*
 * Carries one chat's unread count, last activity time and pin and mute flags next to contact and
 * last-message columns; every contact and last-message field is nullable, while the chat's own
 * fields are not.
 */
package org.evvato.sync.data.model

data class ChatPreviewData(
    val contactId: String,
    val unreadCount: Int,
    val lastActivity: Long,
    val pinned: Boolean,
    val muted: Boolean,
    val contactNickname: String?,
    val contactAlias: String?,
    val contactIsOnline: Boolean?,
    val contactLastSeen: Long?,
    val contactIsShielded: Boolean?,
    val contactCompromised: Boolean?,
    val contactDeleted: Boolean?,
    val contactAvatarUri: String?,
    val contactArchivedLocally: Boolean?,
    val lastMsgText: String?,
    val lastMsgTimestamp: Long?,
    val lastMsgBurned: Boolean?,
    val lastMsgAttachmentJson: String?
)
