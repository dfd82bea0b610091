/*
 * Runs a query across direct and group messages and emits one merged list to the collector, newest
 * first. Direct hits take their name and avatar from the contact on either side of the message,
 * while group hits take the group name and a snippet prefixed with the sender's nickname.
 */
package org.evvato.sync.ui.screens.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * Глобальный поиск сообщений по всем чатам.
 * Запрос → список MessageSearchResult, новые сверху.
 */
internal suspend fun ChatListViewModel.searchMessages(
    collector: FlowCollector<List<ChatListViewModel.MessageSearchResult>>,
    query: String,
) {
    // An empty or one-character query emits an empty list without searching either repository.
    if (query.length < 2) {
        collector.emit(emptyList())
        return
    }
    val results = mutableListOf<ChatListViewModel.MessageSearchResult>()

    // 1:1 чаты
    chatRepository.globalSearch(query).forEach { msg ->
        // The peer is whichever side is a contact: `to` for own messages, `from` for received ones.
        val contact = contactRepository.getById(msg.to) ?: contactRepository.getById(msg.from)
        // With no matching contact, the chat id falls back to msg.to, or to msg.from when to is
        // empty.
        val chatId = contact?.userId ?: msg.to.ifEmpty { msg.from }
        results.add(
            ChatListViewModel.MessageSearchResult(
                chatId = chatId,
                chatName = contact?.alias ?: contact?.nickname ?: msg.from,
                messageId = msg.id,
                snippet = msg.text.take(100),
                timestamp = msg.timestamp,
                isGroup = false,
                avatarUri = contact?.avatarUri,
            )
        )
    }

    // Групповые чаты
    groupRepository.globalSearch(query).forEach { msg ->
        val group = groupRepository.getById(msg.groupId)
        results.add(
            ChatListViewModel.MessageSearchResult(
                chatId = msg.groupId,
                chatName = group?.name ?: msg.groupId,
                messageId = msg.id,
                snippet = "${msg.fromNickname}: ${msg.text.take(80)}",
                timestamp = msg.timestamp,
                isGroup = true,
            )
        )
    }

    // Sorting after both loops interleaves direct and group hits by timestamp, and the stable sort
    // keeps direct hits first on ties.
    collector.emit(results.sortedByDescending { it.timestamp })
}
