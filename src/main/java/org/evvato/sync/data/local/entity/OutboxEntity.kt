/*
 * Room row for one encrypted payload waiting to go out, to a contact or a group, directly or
 * through the relay; the worker retries it until it is sent, relayed or dead-lettered.
 */
package org.evvato.sync.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey val id: String,
    val targetId: String,
    val targetType: String,
    val encryptedBlob: String,
    val clientMsgId: String,
    val status: String = OutboxStatus.PENDING_DIRECT.name,
    @ColumnInfo(name = "retryCount") val attempts: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val nextRetryAt: Long? = createdAt,
    @ColumnInfo(name = "queueId") val relayQueueId: String? = null,
    @ColumnInfo(name = "blobId") val relayBlobId: String? = null,
    // The stale purge skips group rows by groupId; a row for any target other than a contact is one.
    val groupId: String? = if (targetType == "CONTACT") null else targetId
)
