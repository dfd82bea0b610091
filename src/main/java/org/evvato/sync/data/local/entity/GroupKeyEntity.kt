/*
 * Holds one stored group key: its bytes, creation time and active flag.
 */
package org.evvato.sync.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signal_group_keys")
data class GroupKeyEntity(
    // SignalDao orders keys by keyVersion, newest first: the generated id is that version.
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "keyVersion") val id: Long = 0,
    val groupId: String,
    val keyData: ByteArray,
    val createdAt: Long = System.currentTimeMillis(),
    val isActive: Boolean = true
) {
    /**
     * Compares only id and groupId, so the keyData bytes never affect equality.
     */
    override fun equals(other: Any?) = other is GroupKeyEntity && id == other.id && groupId == other.groupId
    override fun hashCode() = (id xor (id ushr 32)).toInt()
}
