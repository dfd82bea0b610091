/*
 * Lazy list item showing an explanation of the member-adding policy, then a Spacing.gap12 spacer.
 * It picks the admin-only or all-members text from the adminOnlyAdd State as it composes, so
 * flipping the flag recomposes this item with the other text.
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
import org.evvato.sync.ui.theme.Spacing

class GroupCreateAdminOnlyInfo(
    private val adminOnlyAdd: State<Boolean>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C262@11223L172,261@11186L228,267@11431L49:GroupCreateScreen.kt#rnxt8h")
        // When changed masked by 0x11 equals 0x10 and the composer is skipping, the item keeps its
        // previous output.
        if ((changed and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress()) {
                traceEventStart(-1239378487, changed, -1, "org.evvato.sync.ui.screens.group.GroupCreateScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GroupCreateScreen.kt:261)")
            }
            // true selects group_admin_only_info and false selects group_all_members_info;
            // stringResource resolves the chosen id for the current configuration.
            InfoText(
                text = stringResource(
                    if (adminOnlyAdd.value) R.string.group_admin_only_info
                    else R.string.group_all_members_info
                )
            )
            Spacer(Modifier.height(Spacing.gap12))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
