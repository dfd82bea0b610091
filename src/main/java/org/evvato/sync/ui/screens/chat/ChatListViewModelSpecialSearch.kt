/*
 * Wraps searchMessages in a cold flow and forwards each list it emits to the given collector, so
 * every call runs a fresh search.
 */
package org.evvato.sync.ui.screens.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Поиск сообщений — хелпер для flatMapLatest в messageSearchResults.
 */
internal suspend fun ChatListViewModel.emitSearch(
    collector: FlowCollector<List<ChatListViewModel.MessageSearchResult>>,
    query: String,
) {
    collector.emitAll(
        kotlinx.coroutines.flow.flow { searchMessages(this, query) }
    )
}
