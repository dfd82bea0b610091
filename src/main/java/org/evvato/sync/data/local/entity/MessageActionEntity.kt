/*
 * Room row for a message action; the composite key allows one row per message and action type.
 */
package org.evvato.sync.data.local.entity

import androidx.room.Entity

@Entity(
    tableName = "message_actions",
    primaryKeys = ["messageId", "actionType"]
)
data class MessageActionEntity(
    val messageId: String,
    val actionType: String,
    val callStatus: String? = null,
    val callDirection: String? = null,
    val callDurationSec: Int? = null
)
