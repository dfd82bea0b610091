/*
 * Animates the list until the item at idx is first visible.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToReplyItem(listState: LazyListState, idx: Int) {
    listState.animateScrollToItem(idx)
}
