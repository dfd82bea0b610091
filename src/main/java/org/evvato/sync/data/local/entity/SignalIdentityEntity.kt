/*
 * Room row for a peer's Signal identity key, with its trust and safety-number verification flags.
 */
package org.evvato.sync.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signal_identities")
data class SignalIdentityEntity(
    @PrimaryKey val address: String,
    val identityKey: ByteArray,
    val isTrusted: Boolean,
    @ColumnInfo(name = "is_verified") val isVerified: Boolean
)
