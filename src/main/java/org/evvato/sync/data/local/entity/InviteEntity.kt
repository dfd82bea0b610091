/*
 * Room row for an invite, keyed by code; status defaults to active, usedAt to null.
 */
package org.evvato.sync.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "invites")
data class InviteEntity(
    @PrimaryKey @ColumnInfo(name = "inviteCode") val code: String,
    val status: String = "active",
    val createdAt: Long,
    val expiresAt: Long,
    val usedAt: Long? = null
)
