package org.evvato.sync.data.model

/**
 * Sealed, so every implementation sits in this module and a when over MessageLike can be
 * exhaustive. Shared fields let lists and rendering code treat each kind alike.
 */
sealed interface MessageLike {
    val id: String
    val from: String
    val text: String
    val timestamp: Long
    val status: MessageStatus
    val attachment: Attachment?
    val attachments: List<Attachment>
    val ttl: EphemeralTtl?
    val expiresAt: Long?
    val burnOnRead: Boolean
    val burned: Boolean
    val replyTo: ReplyTo?
    val isForwarded: Boolean
    val isRich: Boolean
    /**
     * Emoji → reacting user IDs.
     */
    val reactions: Map<String, List<String>>

    /**
     * Server-assigned sequence number, or null when not known.
     */
    val serverSeq: Long?
}
