/*
 * Holds the value types a message pipeline works with: call details read from a call message's
 * text, a message payload whose optional fields all have defaults, and the server's
 * acknowledgement of a sent message.
 */
package org.evvato.sync.data.repository.messaging

import javax.inject.Singleton
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.EphemeralTtl
import org.evvato.sync.data.model.ReplyTo

/**
 * Under javax.inject one shared instance is kept, and the class has no fields, so that instance
 * carries no state.
 */
@Singleton
class MessagePipelineImpl {

    // Call details parsed out of a call message's text.
    private data class ParsedCallText(
        val actionType: String,
        val status: String,
        val direction: String,
        val durationSec: Int
    )


    /**
     * Only text and ttl are required, so a payload built from just those two is a plain "message"
     * with no attachments, reply, id or sender, and is not forwarded, rich or burned on read.
     */
    private data class ParsedPayload(
        val text: String,
        val ttl: EphemeralTtl,
        val burnOnRead: Boolean = false,
        val attachment: Attachment? = null,
        val attachments: List<Attachment> = emptyList(),
        val replyTo: ReplyTo? = null,
        val msgId: String? = null,
        val type: String = "message",
        val senderUserId: String? = null,
        val isForwarded: Boolean = false,
        val isRich: Boolean = false
    )

    // Server acknowledgement of a sent message.
    internal data class SentAck(
        val serverMessageId: Long,
        val timestamp: String
    )

}
