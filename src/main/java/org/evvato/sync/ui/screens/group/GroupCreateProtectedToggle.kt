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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class GroupCreateProtectedToggle(
    private val viewModel: GroupCreateViewModel,
    private val isProtected: State<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // Reading the State inside invoke makes this item recompose whenever the protected
        // flag changes.
        val protected = isProtected.value
        // Remembered callback, recreated only when the view model instance changes
        val onToggle = remember(viewModel) { GroupCreateProtectedChange(viewModel) }
        TypeToggleRow(
            isProtected = protected,
            onToggle = onToggle
        )
        Spacer(Modifier.height(4.dp))
    }
}
