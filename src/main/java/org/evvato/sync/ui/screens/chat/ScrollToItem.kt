/*
 * Suspends while the LazyListState animates its scroll to item idx.
 */
package org.evvato.sync.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToItem(listState: LazyListState, idx: Int) {
    listState.animateScrollToItem(idx)
}
