/*
 * Maps each incoming TunnelSelectorState to a progress value for the wrapped collector. A
 * Selecting state becomes the method's 1-based position in its MethodCatalog tier, and any other
 * state becomes null.
 */
package org.evvato.sync.ui.screens.chat

import kotlinx.coroutines.flow.FlowCollector
import org.evvato.sync.network.router.MethodCatalog
import org.evvato.sync.network.router.TunnelSelectorState
import org.evvato.sync.ui.components.TunnelSelectionProgress

/**
 * Collector для прогресса выбора туннеля — отображает текущий метод и его позицию в tier.
 */
class TunnelProgressCollector<T>(
    private val collector: FlowCollector<TunnelSelectionProgress?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every value must be a TunnelSelectorState, or this cast throws ClassCastException.
        val state = value as TunnelSelectorState
        val progress = when (state) {
            is TunnelSelectorState.Selecting -> {
                val methodsInTier = MethodCatalog.tiers()
                    .getOrNull(state.tier) ?: emptyList()
                // A tier index outside the catalog gives an empty list, so total is clamped to 1.
                val total = methodsInTier.size.coerceAtLeast(1)
                // For example, the third of four methods gives 3 of 4, and an id missing from the
                // tier gives -1, clamped to 0 and shown as 1.
                val currentIdx = methodsInTier.indexOfFirst { it.id == state.methodId }
                    .coerceAtLeast(0) + 1
                TunnelSelectionProgress(
                    current = currentIdx.coerceAtLeast(1),
                    total = total,
                    methodId = state.methodId,
                )
            }
            else -> null
        }
        collector.emit(progress)
    }
}
