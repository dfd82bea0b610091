/*
 * Describes a contact; inactiveDays turns lastSeen into whole days of silence, and isLongAbsence
 * reads that count.
 */
package org.evvato.sync.data.model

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

val Contact.inactiveDays: Int?
    get() {
        if (isOnline) return null
        val ts = lastSeen ?: return null
        val diffMs = System.currentTimeMillis() - ts
        /**
         * A lastSeen at or past the current clock gives null, not zero.
         */
        if (diffMs <= 0) return null
        /**
         * Truncates: 10.9 days gives 10.
         */
        val days = (diffMs / 86_400_000L).toInt()
        return if (days >= 10) days else null
    }

/** True when a non-deleted contact has been inactive for at least 30 days. */
val Contact.isLongAbsence: Boolean
    get() {
        if (deleted) return false
        // Null (online, no lastSeen, or under 10 days) counts as zero.
        val days = inactiveDays ?: 0
        return days >= 30
    }
