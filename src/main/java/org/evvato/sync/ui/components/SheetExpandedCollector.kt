/*
 * Flow collector that mirrors a bottom sheet's state into a boolean flag.
 */
package org.evvato.sync.ui.components

import androidx.compose.material3.SheetValue
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class SheetExpandedCollector(
    private val isExpanded: MutableState<Boolean>,
) : FlowCollector<SheetValue> {
    override suspend fun emit(value: SheetValue) {
        // Every state except Expanded, including partially expanded, sets the flag to false.
        isExpanded.value = value == SheetValue.Expanded
    }
}
