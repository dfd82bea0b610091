package org.evvato.sync.data.model

/**
 * The drop fields only matter when isDeadDrop is true; groups default to protected and to a
 * creator-only invite policy.
 */
data class Group(
    val id: String,
    val name: String,
    val createdBy: String,
    val createdAt: Long,
    val lastMessage: GroupMessage? = null,
    val unreadCount: Int = 0,
    val isProtected: Boolean = true,
    val avatarUri: String? = null,        // URI string of the group avatar
    /** True if this group is a dead drop. */
    val isDeadDrop: Boolean = false,
    /** Box id of this dead drop. */
    val dropBoxId: String? = null,
    /** Token used to delete the drop. */
    val dropDeleteToken: String? = null,
    /** Invite policy, "creator_only" by default. */
    val dropInvitePolicy: String = "creator_only",
    /** Timestamp of the last fetch for this drop. */
    val dropLastFetchAt: String? = null
)
