/*
 * A suspend function object that animates the held LazyListState to item 0 and suspends until the
 * scroll animation finishes.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToTop(private val listState: LazyListState) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(0)
    }
}
