package org.evvato.sync.data.model

/**
 * Group-chat message, with the sender's group nickname and per-emoji reactions.
 */
data class GroupMessage(
    override val id: String,
    val groupId: String,
    override val from: String,
    val fromNickname: String,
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
    override val reactions: Map<String, List<String>> = emptyMap(),
    override val serverSeq: Long? = null
) : MessageLike
