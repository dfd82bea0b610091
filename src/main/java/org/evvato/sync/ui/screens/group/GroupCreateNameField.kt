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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.evvato.sync.R
import org.evvato.sync.ui.components.PhantomInput
import org.evvato.sync.ui.theme.Spacing

class GroupCreateNameField(
    private val viewModel: GroupCreateViewModel,
    private val groupName: State<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        val value = groupName.value
        // Remembered callback, recreated only when the view model instance changes
        val onNameChange = remember(viewModel) { GroupCreateNameChange(viewModel) }
        PhantomInput(
            value = value,
            onValueChange = onNameChange,
            placeholder = stringResource(R.string.group_name_placeholder),
            isValid = groupName.value.isNotBlank()
        )
        Spacer(Modifier.height(Spacing.gap12))
    }
}
