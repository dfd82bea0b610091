/*
 * Row shape for the message/call join. The message's columns are embedded, and the four aliased
 * action columns fill the remaining fields by name.
 */
package org.evvato.sync.data.local.dao

import androidx.room.Embedded
import org.evvato.sync.data.local.entity.MessageEntity

data class MessageWithCallAction(
    @Embedded val message: MessageEntity,
    val actionType: String,
    val callStatus: String?,
    val callDirection: String?,
    val callDurationSec: Int?,
)
