/*
 * Immutable per-contact chat state record; changes are made by building a new instance.
 */
package org.evvato.sync.data.local.entity

/**
 * Every field except contactId defaults to zero or false.
 */
data class ChatEntity(
    val contactId: String,  // ID контакта
    val unreadCount: Int = 0,
    val ephemeralTtlMs: Long = 0,
    val lastActivity: Long = 0,
    val pinned: Boolean = false,
    val muted: Boolean = false
)
