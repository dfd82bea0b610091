/*
 * Lazy list item showing an explanation line, then a Spacing.gap12 spacer. It picks the protected
 * or the open explanation from the isProtected State as it composes, so flipping the flag
 * recomposes this item with the other text.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.evvato.sync.R
import org.evvato.sync.ui.theme.Spacing

class GroupCreateProtectedInfo(
    private val isProtected: State<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // true selects group_protected_info and false selects group_open_info; stringResource
        // resolves the chosen id for the current configuration.
        InfoText(
            text = stringResource(
                if (isProtected.value) R.string.group_protected_info
                else R.string.group_open_info
            )
        )
        Spacer(Modifier.height(Spacing.gap12))
    }
}
