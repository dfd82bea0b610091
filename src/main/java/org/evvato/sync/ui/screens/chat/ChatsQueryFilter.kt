package org.evvato.sync.ui.screens.chat

/**
 * Фильтр чатов по строке поиска. Case-insensitive матчинг по имени.
 */
internal fun filterChatsByQuery(
    items: List<ChatListViewModel.ChatItem>,
    query: String,
): List<ChatListViewModel.ChatItem> {
    // A blank query, including whitespace only, returns every chat rather than matching nothing.
    if (query.isBlank()) return items
    // Only the chat name is matched, so a chat whose name lacks the substring is hidden even if
    // its messages contain it.
    return items.filter { it.name.contains(query, ignoreCase = true) }
}
