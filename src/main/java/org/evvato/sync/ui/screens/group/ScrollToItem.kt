/*
 * Animates the lazy list to bring item idx into view.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToItem(listState: LazyListState, idx: Int) {
    listState.animateScrollToItem(idx)
}
