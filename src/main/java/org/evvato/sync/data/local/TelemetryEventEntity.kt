package org.evvato.sync.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row per observed outbound event. [sentAt] is stamped when the
 * row is marked sent; rows with null [sentAt] form the pending queue.
 */
@Entity(
    tableName = "telemetry_events",
    indices = [
        Index(value = ["sentAt"]),
        Index(value = ["ts"])
    ]
)
/**
 * ts drives both pending order and pruning, and is indexed for them; latencyMs, throughputKbps and
 * errorClass may be null when an event carries no such value.
 */
data class TelemetryEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val ts: Long,
    val outbound: String,
    val event: String,
    val alive: Boolean,
    val latencyMs: Long?,
    val throughputKbps: Long?,
    val errorClass: String?,
    val sentAt: Long? = null
)
