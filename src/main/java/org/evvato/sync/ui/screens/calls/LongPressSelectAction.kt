/*
 * A long press starts selection mode. It gives haptic feedback, reports the mode change, then
 * makes the pressed call the only selected id.
 */
package org.evvato.sync.ui.screens.calls

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class LongPressSelectAction(private val selectionMode: Boolean, private val haptic: HapticFeedback, private val onSelectionModeChanged: (Boolean) -> Unit, private val call: CallUiItem, private val selectedIds: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        // If selection is already active, the press is ignored, so the current selection is kept
        // and no feedback fires.
        if (selectionMode) {
            return
        }
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onSelectionModeChanged(true)
        selectedIds.value = setOf(call.id)
    }
}
