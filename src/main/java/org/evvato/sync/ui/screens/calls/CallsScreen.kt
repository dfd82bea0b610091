/*
 * Shows the call history as a scrollable list split into date sections, with nickname search, a
 * confirmation dialog before calling, multi-select deletion and a button that jumps to the newest
 * call. CallsScreen reads the calls from CallsViewModel, filters them by the query, groups them
 * with groupByDate and renders each one through CallItem. The selected ids and the contact
 * awaiting confirmation are local state in CallsScreen, while selection mode itself belongs to the
 * caller and changes only through onSelectionModeChanged. CallsHeader is the separate title bar
 * with the search toggle, and it passes query changes back to the caller.
 */
package org.evvato.sync.ui.screens.calls

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.launch
import org.evvato.sync.R
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.components.CallActionDialog
import org.evvato.sync.ui.components.CallButton
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.PhantomEmptyState
import org.evvato.sync.ui.components.PhantomSnackbarHost
import org.evvato.sync.ui.components.ScrollToBottomFab
import org.evvato.sync.ui.components.SearchBar
import org.evvato.sync.ui.components.SearchButton
import org.evvato.sync.ui.components.SnackbarTone
import org.evvato.sync.ui.screens.chat.DeleteConfirmationDialog
import org.evvato.sync.ui.screens.chat.ListSelectionHeader
import org.evvato.sync.ui.theme.LocalBottomContentPadding
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.hapticCombinedClickable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Used for calls less than 24 hours old. It shows a 24-hour clock time only, so a call at 21:07
 * shows as 21:07.
 */
private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
/**
 * Used for older calls. It shows day and month with no year, so a call on 3 March shows as 03.03.
 */
private val dateFormat = SimpleDateFormat("dd.MM", Locale.getDefault())

@Composable
fun CallsScreen(
    onCall: (contactId: String) -> Unit = {},
    onOpenContact: (contactId: String) -> Unit = {},
    onStartCall: (id: String) -> Unit = {},
    onStartVideoCall: (id: String) -> Unit = {},
    modifier: Modifier = Modifier,
    topContentPadding: Dp = 0.dp,
    searchExpanded: Boolean = false,
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},
    selectionMode: Boolean = false,
    onSelectionModeChanged: (Boolean) -> Unit = {},
    viewModel: CallsViewModel = hiltViewModel()
) {
    // Collected as State, so every new list from the view model recomposes the screen and re-runs
    // the filter and grouping below.
    val calls by viewModel.calls.collectAsState()
    val colorScheme = MaterialTheme.colorScheme
    val c = PhantomTheme.colors
    val bottomPad = LocalBottomContentPadding.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Null means no snackbar is shown, and the host's dismiss callback sets it back to null.
    val snackbarState = remember { mutableStateOf<String?>(null) }
    var snackbarMessage by snackbarState
    // Contact awaiting call confirmation.
    val confirmCallState = remember { mutableStateOf<CallUiItem?>(null) }
    var confirmCallContact by confirmCallState
    // A non-null contact means the call dialog is open. Each dialog action clears this state
    // before it starts the call, so the dialog closes before the caller takes over.
    if (confirmCallContact != null) {
        // Copied into a local value so the dialog callbacks can still read the contact id after
        // they set the state back to null.
        val item = confirmCallContact!!
        // When the nickname is empty, the first 8 characters of the contact id are shown instead,
        // so an id of "abcdef123456" is shown as "abcdef12". CallItem and Avatar use the same
        // fallback.
        CallActionDialog(
            contactName = item.nickname.ifEmpty { item.contactId.take(8) },
            avatarUrl = item.avatarUri,
            contactId = item.contactId,
            isShielded = item.isShielded,
            isDeleted = item.isDeleted,
            onAudioCall = { confirmCallContact = null; onStartCall(item.contactId) },
            onVideoCall = { confirmCallContact = null; onStartVideoCall(item.contactId) },
            onDismiss = { confirmCallContact = null },
        )
    }

    // Selection state.
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    // The delete dialog reads selectedIds when it opens, so the count it shows is the current
    // selection size.
    var showDeleteDialog by remember { mutableStateOf(false) }

    if (showDeleteDialog) {
        // The count is passed twice: once to choose the plural form and once as the format
        // argument. Confirming deletes the selected entries, closes the dialog, ends selection
        // mode and empties the set, so the next selection starts from nothing.
        DeleteConfirmationDialog(
            title = pluralStringResource(R.plurals.delete_selected_calls, selectedIds.size, selectedIds.size),
            onConfirm = {
                viewModel.deleteCallHistory(selectedIds)
                showDeleteDialog = false
                onSelectionModeChanged(false)
                selectedIds = emptySet()
            },
            onDismiss = { showDeleteDialog = false },
        )
    }

    // Queries shorter than two characters show every call, so "a" changes nothing and "an" keeps
    // only nicknames that contain "an" in any case. Calls with an empty nickname never match a
    // query of two or more characters, because the contact-id fallback is not searched.
    val filteredCalls = remember(calls, searchQuery) {
        if (searchQuery.length < 2) calls
        else calls.filter { it.nickname.contains(searchQuery, ignoreCase = true) }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
    ) {
        // Selection header, shown while selecting.
        if (selectionMode) {
            // Only ids in the filtered list count, so "select all" during a search selects just
            // the matching calls.
            val visibleIds = remember(filteredCalls) { filteredCalls.map { it.id }.toSet() }
            // The isNotEmpty check is needed because containsAll on an empty set is always true,
            // which would report an empty list as fully selected.
            val allSelected = visibleIds.isNotEmpty() && selectedIds.containsAll(visibleIds)
            ListSelectionHeader(
                selectedCount = selectedIds.size,
                onDismiss = { onSelectionModeChanged(false); selectedIds = emptySet() },
                onDelete = { showDeleteDialog = true },
                onSelectAll = {
                    if (allSelected) {
                        // Pressing select-all when everything is already selected leaves selection
                        // mode completely instead of only clearing the checkmarks.
                        onSelectionModeChanged(false)
                        selectedIds = emptySet()
                    } else {
                        // This replaces the whole selection with the visible ids, so any ids
                        // selected before the search narrowed the list are dropped.
                        selectedIds = visibleIds
                    }
                },
                allSelected = allSelected,
                modifier = Modifier.statusBarsPadding(),
            )
            // The divider appears only together with the selection header.
            GlowDivider()
        }

        // The selection header above has already been emitted, so it stays visible over the empty
        // state.
        if (filteredCalls.isEmpty()) {
            PhantomEmptyState(
                icon = PhantomIcons.phone,
                message = stringResource(R.string.calls_empty)
            )
            // Column is inline, so this return leaves CallsScreen itself, and no list, snackbar
            // host or scroll button is built.
            return
        }

        // The TODAY and YESTERDAY labels are worked out only when filteredCalls changes, so they
        // stay fixed until the list or the query changes.
        val grouped = remember(filteredCalls) { groupByDate(filteredCalls) }
        val listState = rememberLazyListState()

        // The snackbar host overlays the list; its content runs in a BoxScope.
        PhantomSnackbarHost(
            message = snackbarMessage,
            tone = SnackbarTone.CRITICAL,
            onDismiss = { snackbarMessage = null },
        ) {
            // In selection mode the top padding is dropped, because the selection header above
            // already takes the space and the status bar inset.
            LazyColumn(
                Modifier.fillMaxSize(),
                listState,
                PaddingValues(
                    top = if (selectionMode) 0.dp else topContentPadding,
                    bottom = bottomPad,
                )
            ) {
                // Each group adds one header item followed by its calls, and totalItems below
                // counts items the same way.
                for ((label, items) in grouped) {
                    // The "section_" prefix keeps header keys apart from the call keys, which are
                    // the bare call ids.
                    item(key = "section_$label") {
                        // The opaque background-coloured Surface gives each section header a solid
                        // fill matching the screen background.
                        Surface(
                            color = colorScheme.background,
                            tonalElevation = 0.dp,
                            shadowElevation = 0.dp,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Box(
                                Modifier
                                    .padding(horizontal = Spacing.sectionHeaderHorizontal, vertical = Spacing.sectionHeaderVertical),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // Any label other than TODAY or YESTERDAY gets the "earlier" text.
                                Text(
                                    if (label == "TODAY") stringResource(R.string.calls_section_today)
                                    else if (label == "YESTERDAY") stringResource(R.string.calls_section_yesterday)
                                    else stringResource(R.string.calls_section_earlier),
                                    style = PhantomTypography.sectionHeader,
                                    color = colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                    // LazyColumn requires unique keys, so two calls with the same id in the list
                    // would fail here.
                    items(items, key = { it.id }) { call ->
                        CallItem(
                            call = call,
                            isSelected = call.id in selectedIds,
                            selectionMode = selectionMode,
                            onAvatarClick = {
                                if (selectionMode) {
                                    // This toggles the id. If add returns false the id was already
                                    // present and is removed, so {a} toggled on a gives {} and
                                    // toggled on b gives {a, b}. A new set is assigned so the
                                    // state change triggers recomposition.
                                    selectedIds = selectedIds.toMutableSet().apply { if (!add(call.id)) remove(call.id) }
                                } else {
                                    // Outside selection mode, the avatar opens the contact instead
                                    // of the call dialog.
                                    onOpenContact(call.contactId)
                                }
                            },
                            onCallClick = {
                                if (selectionMode) {
                                    // Same toggle as the avatar click, so the call button also
                                    // selects while selecting.
                                    selectedIds = selectedIds.toMutableSet().apply { if (!add(call.id)) remove(call.id) }
                                } else {
                                    // Open the call confirmation dialog; a deleted contact only
                                    // gets the snackbar.
                                    CallClickAction(call, context, snackbarState, confirmCallState)()
                                }
                            },
                            onClick = {
                                if (selectionMode) {
                                    // Outside selection mode this does nothing, because CallItem
                                    // sends plain row taps to onCallClick instead.
                                    selectedIds = selectedIds.toMutableSet().apply { if (!add(call.id)) remove(call.id) }
                                }
                            },
                            onLongClick = {
                                if (!selectionMode) {
                                    // A long press starts selection mode and selects the pressed
                                    // row in one step. Long presses made while already selecting
                                    // are ignored.
                                    onSelectionModeChanged(true)
                                    selectedIds = selectedIds + call.id
                                }
                            },
                        )
                    }
                }
            }

            // Counts one header per group plus its calls, which matches the LazyColumn item count.
            // Groups of 2, 4 and 1 calls give 3 + 7 = 10.
            val totalItems = remember(grouped) {
                var n = 0; for ((_, items) in grouped) n += items.size + 1; n
            }
            // derivedStateOf re-reads the layout only when scrolling changes the visible items,
            // and it is rebuilt when the item count changes.
            val isNearBottom by remember(totalItems) {
                derivedStateOf {
                    // With nothing laid out yet, the last visible index is taken as 0.
                    val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                    // The list counts as near the bottom when one of the last three items is
                    // visible. With 10 items, that means index 7 or higher.
                    lastVisible >= totalItems - 3
                }
            }
            // Shown when the list is scrolled away from its end.
            ScrollToBottomFab(
                !isNearBottom && totalItems > 5,
                0,
                onClick = { scope.launch { listState.animateScrollToItem(totalItems - 1) } },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = bottomPad + 8.dp)
            )
        }
    }
}

/**
 * Draws one call row: optional checkbox, avatar, name, status line, time and call button. Taps on
 * the row, avatar and button all go back to CallsScreen, which decides whether they toggle the
 * selection or act.
 */
@Composable
private fun CallItem(
    call: CallUiItem,
    isSelected: Boolean = false,
    selectionMode: Boolean = false,
    onAvatarClick: () -> Unit,
    onCallClick: () -> Unit,
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
) {
    val colorScheme = MaterialTheme.colorScheme
    val c = PhantomTheme.colors

    // Missed and cancelled calls both count as failed, which turns the status and time text red.
    val isFailed = call.status == "missed" || call.status == "cancelled"
    val isMissed = call.status == "missed"
    val isCancelled = call.status == "cancelled"

    // The selected tint is applied before the padding so it fills the whole row. In selection mode
    // a tap toggles the row, otherwise it opens the call dialog.
    Row(
        modifier = Modifier.fillMaxWidth()
            .let { if (isSelected) it.background(colorScheme.primary.copy(alpha = 0.1f)) else it }
            .hapticCombinedClickable(onClick = { if (selectionMode) onClick() else onCallClick() }, onLongClick = onLongClick)
            .padding(horizontal = Spacing.listItemHorizontal, vertical = Spacing.listItemVertical),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Selection checkbox — slides in/out.
        AnimatedVisibility(
            visible = selectionMode,
            enter = expandHorizontally(animationSpec = tween(300, easing = EaseOutCubic), expandFrom = Alignment.Start) +
                fadeIn(animationSpec = tween(300, easing = EaseOutCubic)),
            exit = shrinkHorizontally(animationSpec = tween(200, easing = EaseInCubic), shrinkTowards = Alignment.Start) +
                fadeOut(animationSpec = tween(200, easing = EaseInCubic)),
        ) {
            // A null onCheckedChange makes the checkbox display-only, so taps go to the row's
            // click handler.
            Checkbox(
                checked = isSelected,
                onCheckedChange = null,
                modifier = Modifier.padding(end = 8.dp),
                colors = CheckboxDefaults.colors(
                    checkedColor = colorScheme.primary,
                    uncheckedColor = colorScheme.onSurfaceVariant,
                    checkmarkColor = colorScheme.onPrimary,
                ),
            )
        }
        // Avatar
        Box(contentAlignment = Alignment.TopStart, modifier = Modifier.hapticClickable { onAvatarClick() }) {
            // Same 8-character contact-id fallback as the dialog, used when the nickname is empty.
            Avatar(
                name = call.nickname.ifEmpty { call.contactId.take(8) },
                size = 60.dp,
                photoUrl = call.avatarUri,
                userId = call.contactId,
                shielded = call.isShielded,
                deleted = call.isDeleted,
                longAbsence = call.isLongAbsence,
            )
        }
        // Fixed gap between the avatar and the text column, which takes the remaining width.
        Spacer(Modifier.width(Spacing.gap12))

        // Center: name + status + duration
        Column(modifier = Modifier.weight(1f)) {
            Text(
                call.nickname.ifEmpty { call.contactId.take(8) },
                color = colorScheme.onSurface,
                style = PhantomTypography.nameInList
            )
            Spacer(Modifier.height(2.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // Icon depends on call type and outcome
                val isVideo = call.actionType == "call_video"
                // Failed calls get a red "off" icon. Outgoing calls are green. Any other direction
                // is treated as incoming and uses the primary colour. Incoming and outgoing video
                // calls share the video icon and differ only in tint.
                val (directionIcon: ImageVector, iconTint: Color) = when {
                    isMissed || isCancelled -> {
                        if (isVideo) PhantomIcons.videoOff to c.red
                        else PhantomIcons.phoneOff to c.red
                    }
                    call.direction == "outgoing" -> {
                        if (isVideo) PhantomIcons.video to c.green
                        else PhantomIcons.phoneOutgoing to c.green
                    }
                    else -> {
                        if (isVideo) PhantomIcons.video to colorScheme.primary
                        else PhantomIcons.phoneIncoming to colorScheme.primary
                    }
                }

                Icon(
                    directionIcon,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconSmall),
                    tint = iconTint
                )

                // The order matters: failed outcomes win over direction, and a duration is shown
                // only when it is positive. Duration is shown as minutes and zero-padded seconds
                // with no hours, so 125 gives 2:05 and 3725 gives 62:05.
                val statusText = when {
                    isMissed -> stringResource(R.string.call_status_missed)
                    isCancelled -> stringResource(R.string.call_status_cancelled)
                    call.direction == "outgoing" && call.duration > 0 ->
                        "${stringResource(R.string.call_direction_outgoing)} ${call.duration / 60}:${"%02d".format(call.duration % 60)}"
                    call.direction == "incoming" && call.duration > 0 ->
                        "${stringResource(R.string.call_direction_incoming)} ${call.duration / 60}:${"%02d".format(call.duration % 60)}"
                    // Reached only with zero or negative duration. Any direction other than
                    // "outgoing" falls through to the incoming text.
                    call.direction == "outgoing" -> stringResource(R.string.call_direction_outgoing)
                    else -> stringResource(R.string.call_direction_incoming)
                }
                Text(
                    statusText,
                    color = if (isFailed) c.red else colorScheme.onSurfaceVariant,
                    style = PhantomTypography.subtitle
                )
            }
        }

        // Right side: time
        Text(
            formatCallTime(call.timestamp),
            color = if (isFailed) c.red else colorScheme.onSurfaceVariant,
            style = PhantomTypography.timestamp,
            modifier = Modifier.padding(end = 12.dp)
        )

        // Call button — hidden while selecting.
        AnimatedVisibility(
            visible = !selectionMode,
            enter = expandHorizontally(animationSpec = tween(200, easing = EaseOutCubic)) +
                fadeIn(animationSpec = tween(200, easing = EaseOutCubic)),
            exit = shrinkHorizontally(animationSpec = tween(200, easing = EaseInCubic)) +
                fadeOut(animationSpec = tween(200, easing = EaseInCubic)),
        ) {
            // Uses the same onCallClick as a row tap outside selection mode. The button is hidden
            // while selecting, so it only opens the call dialog.
            CallButton(
                onClick = onCallClick,
                isVideo = call.actionType == "call_video",
            )
        }
    }
}

/**
 * Title bar with a search toggle, an always-visible glow divider and a search field that expands
 * below it. It emits these as siblings without its own container, so the caller's layout arranges
 * them, and both search state and query belong to the caller.
 */
@Composable
fun CallsHeader(
    searchExpanded: Boolean,
    onToggleSearch: () -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Spacing.topHeaderHeight)
            .padding(horizontal = Spacing.screenHorizontal),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight pushes the search button to the far end of the row.
        Text(stringResource(R.string.calls_title), color = colorScheme.onSurface, style = PhantomTypography.topBarTitle, modifier = Modifier.weight(1f))
        SearchButton(onClick = onToggleSearch, active = searchExpanded, contentDescription = stringResource(R.string.search_calls))
    }

    // Glow divider — always visible
    GlowDivider()

    // Animated expanding search bar.
    AnimatedVisibility(
        visible = searchExpanded,
        enter = expandVertically(animationSpec = tween(250, easing = EaseOutCubic)) + fadeIn(animationSpec = tween(250, easing = EaseOutCubic)),
        exit = shrinkVertically(animationSpec = tween(200, easing = EaseInCubic)) + fadeOut(animationSpec = tween(200, easing = EaseInCubic)),
    ) {
        // Bottom padding separates the expanded field from the content below.
        Box(modifier = Modifier.padding(start = Spacing.screenHorizontal, end = Spacing.screenHorizontal, bottom = 8.dp)) {
            SearchBar(
                query = searchQuery,
                onQueryChange = onSearchQueryChange,
                placeholder = stringResource(R.string.search_calls),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Uses a rolling 24 hours, not the calendar day. A call at 23:00 viewed at 10:00 the next morning
 * still shows its time even though groupByDate files it under YESTERDAY. Future timestamps, with a
 * negative difference, also show the time.
 */
private fun formatCallTime(ts: Long): String {
    val now = System.currentTimeMillis()
    val diff = now - ts
    return if (diff < 86_400_000) timeFormat.format(Date(ts)) else dateFormat.format(Date(ts))
}

/**
 * Labels each call by its calendar day and year in the default time zone. Yesterday comes from
 * Calendar arithmetic, so on 1 January it correctly points to the last day of the previous year.
 * Groups are returned oldest first (EARLIER, YESTERDAY, TODAY) with each sorted by ascending
 * timestamp, so the newest call is at the end of the list, which is why the button scrolls to the
 * last item.
 */
private fun groupByDate(calls: List<CallUiItem>): List<Pair<String, List<CallUiItem>>> {
    val todayCal = Calendar.getInstance()
    val todayDay = todayCal.get(Calendar.DAY_OF_YEAR)
    val todayYear = todayCal.get(Calendar.YEAR)

    val yesterdayCal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    val yesterdayDay = yesterdayCal.get(Calendar.DAY_OF_YEAR)
    val yesterdayYear = yesterdayCal.get(Calendar.YEAR)

    // One Calendar is reused for every call, with its time reset at the top of each loop.
    val callCal = Calendar.getInstance()
    val groups = linkedMapOf<String, MutableList<CallUiItem>>()

    for (call in calls) {
        callCal.timeInMillis = call.timestamp
        val day = callCal.get(Calendar.DAY_OF_YEAR)
        val year = callCal.get(Calendar.YEAR)
        val label = when {
            day == todayDay && year == todayYear -> "TODAY"
            day == yesterdayDay && year == yesterdayYear -> "YESTERDAY"
            else -> "EARLIER"
        }
        // Insertion order does not matter here, because the result is rebuilt in a fixed order
        // below.
        groups.getOrPut(label) { mutableListOf() }.add(call)
    }

    // Labels with no calls are skipped by mapNotNull, so empty sections never get a header.
    val order = listOf("EARLIER", "YESTERDAY", "TODAY")
    return order.mapNotNull { label ->
        groups[label]?.let { label to it.sortedBy { c -> c.timestamp } }
    }
}
