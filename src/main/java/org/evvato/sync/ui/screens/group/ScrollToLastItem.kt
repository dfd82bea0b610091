/*
 * Animates a lazy list so its last item scrolls into view.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToLastItem(lazyListState: LazyListState) {
    val lastIndex = lazyListState.layoutInfo.totalItemsCount - 1
    // With zero items lastIndex is -1, so nothing scrolls.
    if (lastIndex >= 0) lazyListState.animateScrollToItem(lastIndex)
}
