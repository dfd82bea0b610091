package org.evvato.sync.ui.screens.chat

import org.evvato.sync.data.repository.AppMode

/**
 * Фильтрует список чатов в зависимости от активного режима.
 * В GUEST режиме показываем ТОЛЬКО не-shielded чаты.
 */
internal fun filterChatsForMode(
    chats: List<ChatListViewModel.ChatItem>,
    mode: AppMode,
): List<ChatListViewModel.ChatItem> =
    if (mode == AppMode.GUEST) chats.filter { !it.isShielded } else chats
