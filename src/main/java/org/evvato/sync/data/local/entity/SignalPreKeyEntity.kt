/*
 * Room row for one serialized one-time pre-key record, keyed by its id.
 */
package org.evvato.sync.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signal_pre_keys")
data class SignalPreKeyEntity(
    @PrimaryKey val keyId: Int,
    val keyData: ByteArray
)
