package org.evvato.sync.data.model

/**
 * New contacts default to shielded and not compromised, deleted or archived unless set otherwise.
 */
data class Contact(
    val userId: String,
    val nickname: String,
    val isOnline: Boolean = false,
    val lastSeen: Long? = null,
    val alias: String? = null,
    val avatarUri: String? = null,
    val isShielded: Boolean = true,
    val compromised: Boolean = false,
    val deleted: Boolean = false,
    val archivedLocally: Boolean = false,
    val peerInboxQueueId: String? = null
)
