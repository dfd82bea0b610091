/*
 * Room row for one serialized signed pre-key record, keyed by its id.
 */
package org.evvato.sync.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signal_signed_pre_keys")
data class SignalSignedPreKeyEntity(
    @PrimaryKey val keyId: Int,
    val keyData: ByteArray
)
