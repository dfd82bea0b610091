/*
 * Adds or removes the tapped call's id in the shared selectedIds set. When the set becomes empty,
 * selection mode is turned off.
 */
package org.evvato.sync.ui.screens.calls

import androidx.compose.runtime.MutableState

internal class SelectionToggleAction(private val selectionMode: Boolean, private val call: CallUiItem, private val onSelectionModeChanged: (Boolean) -> Unit, private val selectedIds: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        // selectionMode is the value captured when the action was built, and if it is false the
        // tap does nothing here.
        if (selectionMode) {
            val newSet = if (selectedIds.value.contains(call.id)) {
                selectedIds.value.minus(call.id)
            } else {
                selectedIds.value.plus(call.id)
            }
            // Example: with {a} selected, tapping a leaves an empty set, so selection mode turns
            // off and the state is reset to emptySet.
            if (newSet.isEmpty()) {
                onSelectionModeChanged(false)
                selectedIds.value = emptySet()
            } else {
                selectedIds.value = newSet
            }
        }
    }
}
