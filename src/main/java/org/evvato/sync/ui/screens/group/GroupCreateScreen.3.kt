/*
 * Renders the two paired choices used when creating a group: protected versus open, and admin-only
 * versus all-members adding. Each row splits its width evenly between two ToggleButtons. Both
 * buttons in a row read one Boolean and its negation, so exactly one is active at a time. Taps
 * only report the chosen value through onToggle, so the caller owns the state and must pass the
 * new value back before the highlight moves.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme

@Composable
private fun TypeToggleRow(isProtected: Boolean, onToggle: (Boolean) -> Unit) {
    val phantom = PhantomTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keying remember on onToggle reuses the same click lambda across recompositions until the
        // caller supplies a different callback.
        ToggleButton(
            icon = PhantomIcons.shield,
            label = stringResource(R.string.group_protected),
            isActive = isProtected,
            activeColor = phantom.green,
            onClick = remember(onToggle) { { onToggle(true) } },
            modifier = Modifier.weight(1f),
        )
        // Selecting open reports false; tapping an already active button still calls onToggle with
        // the same value.
        ToggleButton(
            icon = PhantomIcons.globe,
            label = stringResource(R.string.group_open),
            isActive = !isProtected,
            activeColor = phantom.orange,
            onClick = remember(onToggle) { { onToggle(false) } },
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun PolicyToggleRow(adminOnlyAdd: Boolean, onToggle: (Boolean) -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The admin-only choice is tinted green when active, matching the protected choice above.
        ToggleButton(
            icon = PhantomIcons.shieldCheck,
            label = stringResource(R.string.group_admin_only),
            isActive = adminOnlyAdd,
            activeColor = phantom.green,
            onClick = remember(onToggle) { { onToggle(true) } },
            modifier = Modifier.weight(1f),
        )
        // This reports false for the all-members setting and is tinted red rather than orange when
        // active.
        ToggleButton(
            icon = PhantomIcons.users,
            label = stringResource(R.string.group_all_members),
            isActive = !adminOnlyAdd,
            activeColor = phantom.red,
            onClick = remember(onToggle) { { onToggle(false) } },
            modifier = Modifier.weight(1f),
        )
    }
}
