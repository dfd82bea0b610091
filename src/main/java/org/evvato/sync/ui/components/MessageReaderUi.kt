package org.evvato.sync.ui.components

/** One member's read receipt for a message. */
data class MessageReaderUi(
    val userId: String,
    val nickname: String?,
    val avatarUri: String?,
    val readAt: Long,
)
