/*
 * Lazy list item that shows the group name input followed by a Spacing.gap12 spacer. The text
 * comes from the groupName State, and edits go to the view model through a GroupCreateNameChange
 * that the composer remembers. PhantomInput therefore receives the same callback object on each
 * recomposition.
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
import androidx.compose.ui.res.stringResource
import org.evvato.sync.R
import org.evvato.sync.ui.components.PhantomInput
import org.evvato.sync.ui.theme.Spacing

class GroupCreateNameField(
    private val viewModel: GroupCreateViewModel,
    private val groupName: State<String>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C223@9862L23,224@9921L47,221@9773L268,227@10058L49:GroupCreateScreen.kt#rnxt8h"
        )
        // Skips the body and reuses the earlier output when changed masked with 0x11 equals 0x10
        // and the composer is skipping.
        if ((changed and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress()) {
                traceEventStart(642462797, changed, -1, "org.evvato.sync.ui.screens.group.GroupCreateScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GroupCreateScreen.kt:221)")
            }
            val value = groupName.value
            val model = viewModel
            // Remembered callback, recreated only when the view model instance changes
            composer.startReplaceGroup(1180726636)
            sourceInformation(composer, "CC(remember):GroupCreateScreen.kt#9igjgp")
            // changedInstance compares by identity, so even an equal but distinct view model
            // object causes a new callback to be built.
            val invalid = composer.changedInstance(model)
            var onNameChange = composer.rememberedValue()
            // Composer.Empty means nothing has been stored in this slot yet, which is the case on
            // first composition.
            if (invalid || onNameChange === Composer.Empty) {
                onNameChange = GroupCreateNameChange(model)
                composer.updateRememberedValue(onNameChange)
            }
            composer.endReplaceGroup()
            // The cast below holds because this remembered slot is only written with a
            // GroupCreateNameChange.
            PhantomInput(
                value = value,
                onValueChange = onNameChange as GroupCreateNameChange,
                placeholder = stringResource(R.string.group_name_placeholder),
                isValid = groupName.value.isNotBlank()
            )
            Spacer(Modifier.height(Spacing.gap12))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
