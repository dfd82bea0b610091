/*
 * Marks a contact as hidden, stamping hidden_at with the current time unless a value is given.
 */
package org.evvato.sync.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "hidden_contacts")
data class HiddenContactEntity(
    @PrimaryKey @ColumnInfo(name = "userId") val user_id: String,
    val hidden_at: Long = System.currentTimeMillis(),
) {
    /**
     * Includes hidden_at, so two hide records for one user at different times are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HiddenContactEntity) return false
        return user_id == other.user_id && hidden_at == other.hidden_at
    }

    override fun hashCode(): Int {
        var result = user_id.hashCode()
        result = 31 * result + hidden_at.hashCode()
        return result
    }
}
