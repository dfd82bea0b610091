/*
 * Shows the calls tab header by reading the two caller-owned state holders and writing changes
 * straight back into them, so the caller sees every toggle and keystroke.
 */
package org.evvato.sync.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.evvato.sync.ui.screens.calls.CallsHeader

/**
 * Top-bar content for the calls tab: search toggle + query field.
 */
@Composable
internal fun ColumnScope.CallsTopBarContent(
    callsSearchExpanded: MutableState<Boolean>,
    callsSearchQuery: MutableState<String>,
) {
    // The toggle flips the current flag, and each edit is stored as typed.
    CallsHeader(
        searchExpanded = callsSearchExpanded.value,
        onToggleSearch = { callsSearchExpanded.value = !callsSearchExpanded.value },
        searchQuery = callsSearchQuery.value,
        onSearchQueryChange = { callsSearchQuery.value = it },
    )
}
