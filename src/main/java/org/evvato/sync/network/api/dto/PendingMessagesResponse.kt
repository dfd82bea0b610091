package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

/**
 * Ответ со списком ожидающих сообщений; has_more показывает, что есть ещё.
 */
@Serializable
data class PendingMessagesResponse(
    val messages: List<PendingMessageDto>,
    val has_more: Boolean = false,
    /** Курсор для следующего запроса. */
    val next_after_id: Long = 0L,
)
