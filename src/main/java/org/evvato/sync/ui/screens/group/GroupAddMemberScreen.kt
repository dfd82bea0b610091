/*
 * Shows a contact picker for adding group members, with a blurred bar over the navigation area.
 * The picker draws into a haze source, and a bottom overlay blurs that content behind a glowing
 * divider. The selection is kept in local state, and confirming passes the chosen ids to the view
 * model before navigating back.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import org.evvato.sync.ui.components.ContactPicker
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.theme.phantomBarHaze

@Composable
fun GroupAddMemberScreen(
    onBack: () -> Unit,
    viewModel: GroupInfoViewModel = hiltViewModel(),
) {
    val availableContacts by viewModel.availableContacts.collectAsState()
    // The selection lives only in this composition as a whole set, and it is lost when the screen
    // leaves composition.
    var selectedIds by remember { mutableStateOf(setOf<String>()) }
    val hazeState = rememberHazeState()
    // The picker adds 7dp to this inset so that its last rows can scroll clear of the overlay.
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().hazeSource(hazeState)) {
            // onSelectionChanged replaces the set it receives. onDone calls addMembers before onBack.
            ContactPicker(
                contacts = availableContacts,
                selectedIds = selectedIds,
                onSelectionChanged = { selectedIds = it },
                onDone = { ids ->
                    viewModel.addMembers(ids)
                    onBack()
                },
                modifier = Modifier,
                bottomPadding = navBarBottom + 7.dp,
            )
        }

        // This is declared after the picker, so it draws on top, pinned to the bottom edge.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .phantomBarHaze(hazeState, MaterialTheme.colorScheme),
        ) {
            GlowDivider(bottomPosition = true)
            // This spacer matches the navigation bar height, so the blurred bar covers exactly
            // that area.
            Box(Modifier.fillMaxWidth().height(navBarBottom))
        }
    }
}
