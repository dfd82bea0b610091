package org.evvato.sync.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Сущность группы.
 */
@Entity(tableName = "groups")
data class GroupEntity(
    @PrimaryKey val id: String,
    val name: String,
    val createdBy: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    val unreadCount: Int = 0,
    @ColumnInfo(name = "is_protected") val isProtected: Boolean = true,
    @ColumnInfo(name = "avatar_uri") val avatarUri: String? = null,

    // Dead Drop: false = обычная группа.
    val isDeadDrop: Boolean = false,
    // Адрес ящика (непрозрачный boxId).
    @ColumnInfo(name = "drop_box_id") val dropBoxId: String? = null,
    // Токен удаления ящика.
    @ColumnInfo(name = "drop_delete_token") val dropDeleteToken: String? = null,
    // Политика приглашений, по умолчанию "creator_only".
    @ColumnInfo(name = "drop_invite_policy") val dropInvitePolicy: String = "creator_only",
    // Время последнего fetch'а в виде строки.
    @ColumnInfo(name = "drop_last_fetch_at") val dropLastFetchAt: String? = null
)
