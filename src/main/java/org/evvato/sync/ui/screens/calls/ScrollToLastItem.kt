/*
 * Suspending action that scrolls a lazy list to its last position, with animation.
 */
package org.evvato.sync.ui.screens.calls

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class ScrollToLastItem(private val listState: LazyListState, private val totalItems: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The target is the last index, so totalItems 10 scrolls to index 9.
        listState.animateScrollToItem(totalItems - 1)
    }
}
