/*
 * Private helper that suspends while a LazyListState animates to item idx.
 */
package org.evvato.sync.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToItemNested(listState: LazyListState, idx: Int) {
    listState.animateScrollToItem(idx)
}
