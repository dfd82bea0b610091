/*
 * Room row for one Signal session record, keyed by the peer's address and device id.
 */
package org.evvato.sync.data.local.entity

import androidx.room.Entity

@Entity(tableName = "signal_sessions", primaryKeys = ["address", "deviceId"])
data class SignalSessionEntity(
    val address: String,
    val deviceId: Int,
    val sessionData: ByteArray
)
