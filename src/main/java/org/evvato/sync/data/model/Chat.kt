/*
 * Holds a conversation's contact, latest message, unread count and online state.
 */
package org.evvato.sync.data.model

data class Chat(
    val contactId: String,
    val nickname: String,
    val lastMessage: Message? = null,
    val unreadCount: Int = 0,
    val isOnline: Boolean = false,
    val alias: String? = null
)
