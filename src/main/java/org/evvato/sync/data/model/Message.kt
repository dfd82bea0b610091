/*
 * Models a direct message: it fills every MessageLike property and adds the recipient id and an
 * edit time, neither of which MessageLike declares.
 */
package org.evvato.sync.data.model

/**
 * Defaults describe a new outgoing message: status SENDING, ttl OFF, and no attachments, reactions
 * or server sequence. Here ttl is non-null, though the interface allows null.
 */
data class Message(
    override val id: String,
    override val from: String,          // sender user id
    val to: String,                     // recipient user id
    override val text: String,
    override val timestamp: Long,
    override val status: MessageStatus = MessageStatus.SENDING,
    override val attachment: Attachment? = null,
    override val attachments: List<Attachment> = emptyList(),
    override val ttl: EphemeralTtl = EphemeralTtl.OFF,
    override val expiresAt: Long? = null,
    override val burnOnRead: Boolean = false,
    override val burned: Boolean = false,
    override val replyTo: ReplyTo? = null,
    override val isForwarded: Boolean = false,
    override val isRich: Boolean = false,
    val editedAt: Long? = null,
    override val reactions: Map<String, List<String>> = emptyMap(),
    override val serverSeq: Long? = null
) : MessageLike
