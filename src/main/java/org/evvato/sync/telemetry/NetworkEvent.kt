/*
 * One queued network observation (event type, network context, outcome) in the telemetry
 * database; a caller may give only the event type and outcome.
 */
package org.evvato.sync.telemetry

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "network_events")
data class NetworkEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "event_type") val eventType: String,
    val country: String? = null,
    @ColumnInfo(name = "mcc_mnc") val mccMnc: String? = null,
    @ColumnInfo(name = "network_type") val networkType: String? = null,
    @ColumnInfo(name = "signal_band") val signalBand: String? = null,
    @ColumnInfo(name = "latency_ms") val latencyMs: Long? = null,
    val outcome: String? = null,
    @ColumnInfo(name = "install_id") val installId: String = "",
    // NetworkEventDao orders and trims by createTimestampMs and updateStatus.
    @ColumnInfo(name = "createTimestampMs") val createdAt: Long = System.currentTimeMillis(),
    val updateStatus: Int = 0
)
