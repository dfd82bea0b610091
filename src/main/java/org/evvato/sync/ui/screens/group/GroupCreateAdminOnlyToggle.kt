/*
 * Lazy list item that renders the member-adding policy toggle row and a 4 dp spacer below it. The
 * current value is read from the adminOnlyAdd State, and taps reach the view model through a
 * GroupCreateAdminOnlyChange stored in the composer. PolicyToggleRow thus gets the same callback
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

class GroupCreateAdminOnlyToggle(
    private val viewModel: GroupCreateViewModel,
    private val adminOnlyAdd: State<Boolean>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C254@10992L29,252@10895L145,256@11057L40:GroupCreateScreen.kt#rnxt8h")
        // When changed masked by 0x11 equals 0x10 and the composer is skipping, the item keeps its
        // previous output.
        if ((changed and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress()) {
                traceEventStart(1378565482, changed, -1, "org.evvato.sync.ui.screens.group.GroupCreateScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GroupCreateScreen.kt:252)")
            }
            // Reading the State inside invoke makes this item recompose whenever the admin-only
            // flag changes.
            val adminOnly = adminOnlyAdd.value
            val model = viewModel
            // Remembered callback, recreated only when the view model instance changes
            composer.startReplaceGroup(1180762802)
            sourceInformation(composer, "CC(remember):GroupCreateScreen.kt#9igjgp")
            // changedInstance compares by identity; together with the Composer.Empty check for
            // first composition, it decides whether the callback must be rebuilt.
            val invalid = composer.changedInstance(model)
            var onToggle = composer.rememberedValue()
            if (invalid || onToggle === Composer.Empty) {
                onToggle = GroupCreateAdminOnlyChange(model)
                composer.updateRememberedValue(onToggle)
            }
            composer.endReplaceGroup()
            // The cast of onToggle holds because this slot only ever receives a
            // GroupCreateAdminOnlyChange.
            PolicyToggleRow(
                adminOnlyAdd = adminOnly,
                onToggle = onToggle as GroupCreateAdminOnlyChange
            )
            Spacer(Modifier.height(4.dp))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
