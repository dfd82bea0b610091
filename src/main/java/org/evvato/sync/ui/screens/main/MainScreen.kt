/*
 * Hosts the app's five main tabs on one screen and swaps the body by the active tab, drawing a
 * per-tab top bar and a bottom tab bar over that body. All three layers share one haze state: the
 * body is the blur source, and both bars blur it. Each top bar reports its measured height into a
 * per-tab value, and that value becomes the matching tab's top content padding. Search and
 * selection flags are hoisted here and drive three things: what Back does, whether a tab's top bar
 * is shown, and what the tab content receives. Badge counts flow from the view models' state flows
 * into the tab bar.
 */
package org.evvato.sync.ui.screens.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.PhantomHazeTopBar
import org.evvato.sync.ui.components.Tab
import org.evvato.sync.ui.components.TabBar
import org.evvato.sync.ui.screens.calls.CallsScreen
import org.evvato.sync.ui.screens.calls.CallsViewModel
import org.evvato.sync.ui.screens.chat.ChatListScreen
import org.evvato.sync.ui.screens.chat.ChatListViewModel
import org.evvato.sync.ui.screens.contact.ContactsScreen
import org.evvato.sync.ui.screens.contact.ContactsViewModel
import org.evvato.sync.ui.screens.group.GroupListScreen
import org.evvato.sync.ui.screens.group.GroupListViewModel
import org.evvato.sync.ui.screens.settings.SettingsScreen
import org.evvato.sync.ui.theme.LocalBottomContentPadding
import org.evvato.sync.ui.theme.LocalHazeState
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.phantomBarHaze

/**
 * Only used to build the bottom content padding, for example 57dp plus a 24dp navigation inset
 * gives 81dp; TabBar never receives it, so a change to TabBar's own height does not update it.
 */
private val TAB_BAR_HEIGHT = 57.dp

// Root screen: the active tab's content under a floating haze top bar,
// with the tab bar pinned to the bottom.
@Composable
fun MainScreen(
    onOpenDialog: (dialogId: String) -> Unit,
    onOpenGroupDialog: (groupId: String) -> Unit,
    onOpenInvites: () -> Unit,
    onAddContact: () -> Unit,
    onCreateGroup: () -> Unit,
    onOpenHowItWorks: () -> Unit = {},
    onCreateBackup: () -> Unit = {},
    onChangePin: () -> Unit = {},
    onAccountDeleted: () -> Unit = {},
    onLock: () -> Unit = {},
    onOpenDiagnostics: () -> Unit = {},
    onStartCall: (dialogId: String) -> Unit = {},
    onStartVideoCall: (dialogId: String) -> Unit = {},
    chatListViewModel: ChatListViewModel = hiltViewModel(),
    groupListViewModel: GroupListViewModel = hiltViewModel(),
    callsViewModel: CallsViewModel = hiltViewModel(),
    contactsViewModel: ContactsViewModel = hiltViewModel(),
) {
    // rememberSaveable so the active tab survives configuration changes
    // and process recreation.
    var activeTab by rememberSaveable { mutableStateOf(Tab.CHATS) }
    // These three counts are collected as Compose state, so every emission recomposes the screen
    // and refreshes the tab bar badges.
    val totalUnread by chatListViewModel.totalUnread.collectAsState()
    val missedCalls by callsViewModel.missedCount.collectAsState()
    val groupUnread by groupListViewModel.totalUnread.collectAsState()

    // Single haze state shared between the top bars and the bottom bar —
    // they all blur the same `Modifier.hazeSource(hazeState)` content below.
    // LocalHazeState exposes this shared state further down.
    val hazeState = rememberHazeState()
    // Read once in composable scope and passed explicitly to the bottom bar's haze modifier and
    // the Settings bar content.
    val colorScheme = MaterialTheme.colorScheme
    // Reused twice: it is added to the bottom content padding, and it sizes the spacer under the
    // tab bar so the tabs sit above the system navigation area.
    val bottomNavHeight = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Initial content top padding until each tab's top bar reports its
    // measured height; Settings always uses it.
    val staticTopPadding = statusBarHeight + Spacing.topHeaderHeight
    // Plain remember, not saveable: after recreation each tab starts again from the static padding
    // until its bar reports. One value per tab means switching tabs never reuses another bar's
    // height. The initial value is captured only on first composition, so a later inset change
    // shows up only once a bar reports a new height.
    var chatTopBarHeightDp by remember { mutableStateOf(staticTopPadding) }
    var callsTopBarHeightDp by remember { mutableStateOf(staticTopPadding) }
    var contactsTopBarHeightDp by remember { mutableStateOf(staticTopPadding) }
    var groupsTopBarHeightDp by remember { mutableStateOf(staticTopPadding) }

    // Per-tab search and selection state, hoisted here so both the tab
    // content and its top bar can react to it.
    // The states themselves go to the top bars, which toggle them.
    val chatSearchExpandedState = rememberSaveable { mutableStateOf(false) }
    // The delegate and the State object are the same instance, so when the top bar toggles it,
    // both the chat list and the BackHandler recompose.
    var chatSearchExpanded by chatSearchExpandedState
    val callsSearchExpandedState = rememberSaveable { mutableStateOf(false) }
    var callsSearchExpanded by callsSearchExpandedState
    // Kept here rather than in a view model because CallsScreen writes it through
    // onSearchQueryChange and CallsTopBarContent writes it through the State, and both must see
    // one value.
    val callsSearchQueryState = rememberSaveable { mutableStateOf("") }
    var callsSearchQuery by callsSearchQueryState
    // None of these flags is reset when the tab changes, so returning to a tab restores whatever
    // selection mode it was left in.
    var groupSelectionMode by rememberSaveable { mutableStateOf(false) }
    var contactsSelectionMode by rememberSaveable { mutableStateOf(false) }
    var callsSelectionMode by rememberSaveable { mutableStateOf(false) }
    var chatSelectionMode by rememberSaveable { mutableStateOf(false) }

    // Current search queries exposed by the view models.
    val groupQueryEmitted = groupListViewModel.currentQuery.collectAsState()
    // The current query is passed to the top bar, so a reopened or recreated top bar shows the
    // search text the view model already holds.
    val chatQueryEmitted = chatListViewModel.currentQuery.collectAsState()

    // Back is only intercepted when there is something to close or a tab
    // to leave; otherwise it is left to the system.
    val backConsumes = when {
        // The first matching case wins, so selection closes before search. On Calls with both
        // open, the first Back clears selection, the second closes search, and the third moves to
        // Chats. The handler below repeats these cases in the same order; a change here must be
        // mirrored there.
        activeTab == Tab.CALLS && callsSelectionMode -> true
        activeTab == Tab.GROUPS && groupSelectionMode -> true
        activeTab == Tab.CONTACTS && contactsSelectionMode -> true
        activeTab == Tab.CHATS && chatSearchExpanded -> true
        activeTab == Tab.CALLS && callsSearchExpanded -> true
        // Any tab other than Chats with nothing open still consumes Back and returns to Chats.
        // Only Chats with search closed falls through to false.
        activeTab != Tab.CHATS -> true
        else -> false
    }

    // Enabled is recomputed on every composition, so the callback runs only when one of the
    // branches above matched.
    BackHandler(enabled = backConsumes) {
        when {
            activeTab == Tab.CALLS && callsSelectionMode -> callsSelectionMode = false
            activeTab == Tab.GROUPS && groupSelectionMode -> groupSelectionMode = false
            activeTab == Tab.CONTACTS && contactsSelectionMode -> contactsSelectionMode = false
            activeTab == Tab.CHATS && chatSearchExpanded -> chatSearchExpanded = false
            activeTab == Tab.CALLS && callsSearchExpanded -> callsSearchExpanded = false
            activeTab != Tab.CHATS -> activeTab = Tab.CHATS
        }
    }

    // Children read the shared haze state and the bottom padding that keeps
    // their content clear of the tab bar from these locals.
    CompositionLocalProvider(
        LocalHazeState provides hazeState,
        LocalBottomContentPadding provides TAB_BAR_HEIGHT + bottomNavHeight,
    ) {
        // Content box (haze source), a floating top bar and the bottom bar.
        Box(modifier = Modifier.fillMaxSize()) {
            // Only this inner box is the haze source; the bars are later siblings in the outer
            // Box, so they draw on top of it and blur it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .hazeSource(state = hazeState),
                contentAlignment = Alignment.TopStart,
            ) {
                // Only the active tab's screen is composed. Its view model is hoisted into this
                // function's parameters, so leaving the tab does not discard the view model's
                // state.
                when (activeTab) {
                    Tab.CHATS -> ChatListScreen(
                        onOpenDialog = onOpenDialog,
                        modifier = Modifier.fillMaxSize(),
                        topContentPadding = chatTopBarHeightDp,
                        searchExpanded = chatSearchExpanded,
                        onSelectionModeChanged = { chatSelectionMode = it },
                        viewModel = chatListViewModel,
                    )
                    // Search expansion and query come in as a controlled pair; the calls list only
                    // reports query edits and never owns the text.
                    Tab.CALLS -> CallsScreen(
                        onOpenDialog,
                        onOpenDialog,
                        onStartCall = onStartCall,
                        onStartVideoCall = onStartVideoCall,
                        modifier = Modifier.fillMaxSize(),
                        topContentPadding = callsTopBarHeightDp,
                        searchExpanded = callsSearchExpanded,
                        searchQuery = callsSearchQuery,
                        onSearchQueryChange = { callsSearchQuery = it },
                        selectionMode = callsSelectionMode,
                        onSelectionModeChanged = { callsSelectionMode = it },
                        viewModel = callsViewModel,
                    )
                    // Selection mode is controlled from here, so the group list's changes reach
                    // both the top bar visibility check and the Back logic.
                    Tab.GROUPS -> GroupListScreen(
                        onOpenGroupDialog = onOpenGroupDialog,
                        onCreateGroup = onCreateGroup,
                        modifier = Modifier.fillMaxSize(),
                        topContentPadding = groupsTopBarHeightDp,
                        selectionMode = groupSelectionMode,
                        onSelectionModeChange = { groupSelectionMode = it },
                        viewModel = groupListViewModel,
                    )
                    // Contacts selection mode is wired in the same way.
                    Tab.CONTACTS -> ContactsScreen(
                        onOpenDialog = onOpenDialog,
                        onAddContact = onAddContact,
                        modifier = Modifier.fillMaxSize(),
                        topContentPadding = contactsTopBarHeightDp,
                        selectionMode = contactsSelectionMode,
                        onSelectionModeChanged = { contactsSelectionMode = it },
                        viewModel = contactsViewModel,
                    )
                    // Gets the fixed top padding, because the Settings bar has no height callback.
                    Tab.SETTINGS -> SettingsScreen(
                        onOpenInvites = onOpenInvites,
                        onOpenHowItWorks = onOpenHowItWorks,
                        onCreateBackup = onCreateBackup,
                        onChangePin = onChangePin,
                        onLock = onLock,
                        onAccountDeleted = onAccountDeleted,
                        onOpenDiagnostics = onOpenDiagnostics,
                        modifier = Modifier.fillMaxSize(),
                        topContentPadding = staticTopPadding,
                    )
                }
            }

            // ────────────────────────────── Top bar ────────────────────────────
            // Each tab's bar reports its measured height back so the content
            // can pad below it. Hidden while a list is in selection mode.
            when (activeTab) {
                // The Chats bar gives way to the chat list's own selection header.
                Tab.CHATS -> if (!chatSelectionMode) {
                    // When selection mode hides this bar, chatTopBarHeightDp keeps its last
                    // reported value, so the chat list keeps the same top padding.
                    PhantomHazeTopBar(
                        modifier = Modifier.align(Alignment.TopCenter),
                        hazeState = hazeState,
                        onHeightChanged = { chatTopBarHeightDp = it },
                        content = {
                            ChatTopBarContent(
                                chatListViewModel = chatListViewModel,
                                chatSearchExpanded = chatSearchExpandedState,
                                chatQuery = chatQueryEmitted,
                            )
                        },
                    )
                }
                // Receives the State objects rather than values, so this bar can both open search
                // and edit the query that CallsScreen filters by.
                Tab.CALLS -> if (!callsSelectionMode) {
                    PhantomHazeTopBar(
                        modifier = Modifier.align(Alignment.TopCenter),
                        hazeState = hazeState,
                        onHeightChanged = { callsTopBarHeightDp = it },
                        content = {
                            CallsTopBarContent(
                                callsSearchExpanded = callsSearchExpandedState,
                                callsSearchQuery = callsSearchQueryState,
                            )
                        },
                    )
                }
                // The query shown comes from the view model's currentQuery flow rather than a
                // saveable local, unlike Calls.
                Tab.GROUPS -> if (!groupSelectionMode) {
                    PhantomHazeTopBar(
                        modifier = Modifier.align(Alignment.TopCenter),
                        hazeState = hazeState,
                        onHeightChanged = { groupsTopBarHeightDp = it },
                        content = {
                            GroupTopBarContent(
                                groupListViewModel = groupListViewModel,
                                onCreateGroup = onCreateGroup,
                                groupQuery = groupQueryEmitted,
                            )
                        },
                    )
                }
                // No query state is passed here; the bar only gets the view model and the
                // add-contact callback.
                Tab.CONTACTS -> if (!contactsSelectionMode) {
                    PhantomHazeTopBar(
                        modifier = Modifier.align(Alignment.TopCenter),
                        hazeState = hazeState,
                        onHeightChanged = { contactsTopBarHeightDp = it },
                        content = {
                            ContactsTopBarContent(
                                contactsViewModel = contactsViewModel,
                                onAddContact = onAddContact,
                            )
                        },
                    )
                }
                // Never hidden and never reports a height, which is why Settings content relies on
                // staticTopPadding.
                Tab.SETTINGS -> PhantomHazeTopBar(
                    modifier = Modifier.align(Alignment.TopCenter),
                    hazeState = hazeState,
                    content = { SettingsTopBarContent(colorScheme = colorScheme) },
                )
            }

            // ────────────────────────────── Bottom bar ─────────────────────────
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .phantomBarHaze(state = hazeState, colorScheme = colorScheme),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Drawn first in the column, so it sits on the top edge of the bottom bar.
                GlowDivider(bottomPosition = true)
                // Selecting a tab only changes activeTab; search, query and selection flags of
                // every tab stay as they were.
                TabBar(
                    activeTab = activeTab,
                    onTabSelected = { activeTab = it },
                    totalUnread = totalUnread,
                    missedCalls = missedCalls,
                    totalGroupUnread = groupUnread,
                )
                // Fills the navigation inset inside the hazed column, so the blurred background
                // extends under the system navigation area while the tabs stay above it.
                Spacer(Modifier.height(bottomNavHeight))
            }
        }
    }
}
