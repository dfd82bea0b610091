/*
 * Shows the members section label followed by the selected-contact count in parentheses, with a
 * 4dp gap below.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomTypography

internal class SelectedMembersHeader(
    private val selectedContacts: State<Set<String>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The count is the size of a Set, so each id counts once, and three selected ids produce
        // the label followed by "(3)". Reading .value here recomposes the header when the
        // selection changes.
        Text(
            text = "${stringResource(R.string.group_members_section)} (${selectedContacts.value.size})",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PhantomTypography.sectionLabel,
        )
        Spacer(modifier = Modifier.height(4.dp))
    }
}
