package org.evvato.sync.data.local.entity

/**
 * Сущность контакта с локальными метаданными.
 */
data class ContactEntity(
    val userId: String,
    val nickname: String,
    val isOnline: Boolean = false,
    val lastSeen: Long? = null,
    val alias: String? = null,
    val avatarUri: String? = null,
    val publicKey: String? = null,
    val isShielded: Boolean = true,
    val compromised: Boolean = false,
    val deleted: Boolean = false,
    val archivedLocally: Boolean = false,
    val myInboxQueueId: String? = null,
    val peerInboxQueueId: String? = null,
    val queueIdSyncedAt: Long? = null
)
