/*
 * Lazy list item that renders the protected/open type toggle row and a 4 dp spacer below it. The
 * current value is read from the isProtected State, and taps reach the view model through a
 * GroupCreateProtectedChange stored in the composer. TypeToggleRow thus gets the same callback
 * object across recompositions.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class GroupCreateProtectedToggle(
    private val viewModel: GroupCreateViewModel,
    private val isProtected: State<Boolean>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C234@10302L26,232@10209L138,236@10364L40:GroupCreateScreen.kt#rnxt8h")
        // When changed masked by 0x11 equals 0x10 and the composer is skipping, the item keeps its
        // previous output.
        if ((changed and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress()) {
                traceEventStart(-1975481172, changed, -1, "org.evvato.sync.ui.screens.group.GroupCreateScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GroupCreateScreen.kt:232)")
            }
            // Reading the State inside invoke makes this item recompose whenever the protected
            // flag changes.
            val protected = isProtected.value
            val model = viewModel
            // Remembered callback, recreated only when the view model instance changes
            composer.startReplaceGroup(1180740719)
            sourceInformation(composer, "CC(remember):GroupCreateScreen.kt#9igjgp")
            // changedInstance compares by identity; together with the Composer.Empty check for
            // first composition, it decides whether the callback must be rebuilt.
            val invalid = composer.changedInstance(model)
            var onToggle = composer.rememberedValue()
            if (invalid || onToggle === Composer.Empty) {
                onToggle = GroupCreateProtectedChange(model)
                composer.updateRememberedValue(onToggle)
            }
            composer.endReplaceGroup()
            // The cast of onToggle holds because this slot only ever receives a
            // GroupCreateProtectedChange.
            TypeToggleRow(
                isProtected = protected,
                onToggle = onToggle as GroupCreateProtectedChange
            )
            Spacer(Modifier.height(4.dp))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
