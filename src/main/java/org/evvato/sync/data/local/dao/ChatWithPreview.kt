package org.evvato.sync.data.local.dao

/**
 * Chat list row. The contact and last-message fields are nullable, so a row can exist without a
 * matching contact or without any message yet.
 */
data class ChatWithPreview(
    val contactId : String,
    val unreadCount : Int,
    val lastActivity : Long,
    val pinned : Boolean,
    val muted : Boolean,

    val contactNickname : String?,
    val contactAlias : String?,

    val contactIsOnline : Boolean?,
    val contactLastSeen : Long?,
    val contactIsShielded : Boolean?,
    val contactCompromised : Boolean?,
    val contactDeleted : Boolean?,
    val contactAvatarUri : String?,
    val contactArchivedLocally : Boolean?,

    val lastMsgText : String?,
    val lastMsgTimestamp : Long?,
    val lastMsgBurned : Boolean?,
    val lastMsgAttachmentJson : String?
)
