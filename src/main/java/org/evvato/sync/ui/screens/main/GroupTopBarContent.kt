/*
 * Shows the groups tab header. Search edits go to the group list view model, and the create action
 * goes to the caller's callback.
 */
package org.evvato.sync.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import org.evvato.sync.ui.screens.group.GroupListHeader
import org.evvato.sync.ui.screens.group.GroupListViewModel

/**
 * Top-bar content for the groups tab: search query header + "New group" action.
 */
@Composable
internal fun ColumnScope.GroupTopBarContent(
    groupListViewModel: GroupListViewModel,
    onCreateGroup: () -> Unit,
    groupQuery: State<String>,
) {
    // The query is only read from groupQuery here. Typed changes go to onSearchChange instead.
    GroupListHeader(
        query = groupQuery.value,
        onQueryChange = groupListViewModel::onSearchChange,
        onCreateGroup = onCreateGroup,
    )
}
