package org.evvato.sync.data.local.entity

/**
 * Сущность группы.
 */
data class GroupEntity(
    val id: String,
    val name: String,
    val createdBy: String,
    val createdAt: Long,
    val unreadCount: Int = 0,
    val isProtected: Boolean = true,
    val avatarUri: String? = null,

    // Dead Drop: false = обычная группа.
    val isDeadDrop: Boolean = false,
    // Адрес ящика (непрозрачный boxId).
    val dropBoxId: String? = null,
    // Токен удаления ящика.
    val dropDeleteToken: String? = null,
    // Политика приглашений, по умолчанию "creator_only".
    val dropInvitePolicy: String = "creator_only",
    // Время последнего fetch'а в виде строки.
    val dropLastFetchAt: String? = null
)
