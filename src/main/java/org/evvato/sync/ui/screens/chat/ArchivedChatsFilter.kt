package org.evvato.sync.ui.screens.chat

import org.evvato.sync.data.repository.AppMode

/**
 * Фильтр архивированных чатов по режиму.
 * В GUEST показываем только не-shielded чаты.
 */
internal fun filterArchivedChats(
    items: List<ChatListViewModel.ChatItem>,
    mode: AppMode,
): List<ChatListViewModel.ChatItem> {
    // In GUEST mode shielded chats are dropped; every other mode returns the same list instance
    // unfiltered.
    return if (mode == AppMode.GUEST) items.filter { !it.isShielded } else items
}
