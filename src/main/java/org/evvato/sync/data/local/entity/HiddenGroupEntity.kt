/*
 * Room row recording a hidden group, keyed by group_id so each group appears once.
 */
package org.evvato.sync.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "hidden_groups")
data class HiddenGroupEntity(
    @PrimaryKey @ColumnInfo(name = "groupId") val group_id: String,
    val hidden_at: Long = System.currentTimeMillis()
)
