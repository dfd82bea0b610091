/*
 * Builds the chat tab header and, below it, a connection banner driven by ChatListViewModel flows.
 * Each flow is collected into Compose state, and the offline gap is turned into a localized
 * minutes or hours label. While a label exists and the app is connected, a timed effect asks the
 * view model to dismiss the gap.
 */
package org.evvato.sync.ui.screens.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import org.evvato.sync.R
import org.evvato.sync.ui.components.ConnectionBanner
import org.evvato.sync.ui.screens.chat.ChatListHeader
import org.evvato.sync.ui.screens.chat.ChatListViewModel

/**
 * Top-bar content for the chat tab: chat list header/search + connection banner.
 */
@Composable
internal fun ColumnScope.ChatTopBarContent(
    chatListViewModel: ChatListViewModel,
    chatSearchExpanded: MutableState<Boolean>,
    chatQuery: State<String>,
) {
    // Each collectAsState subscription recomposes this function whenever its flow emits.
    val isConnected by chatListViewModel.isConnected.collectAsState()
    val offlineGapMs by chatListViewModel.offlineGapMs.collectAsState()
    val sessionStolen by chatListViewModel.sessionStolen.collectAsState()
    val tunnelDown by chatListViewModel.tunnelDown.collectAsState()
    val noInternet by chatListViewModel.noInternet.collectAsState()
    val exactAlarmMissing by chatListViewModel.exactAlarmMissing.collectAsState()
    val nextRetryAtMs by chatListViewModel.nextRetryAtMs.collectAsState()
    val routerCycling by chatListViewModel.routerCycling.collectAsState()
    val routerNoMethod by chatListViewModel.routerNoMethodWorks.collectAsState()
    // Captured during composition because the exact-alarm callback runs later, outside
    // composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    // Offline gap shown in whole hours from 60 minutes on, otherwise in minutes.
    val offlineGapText: String? = offlineGapMs?.let { ms ->
        val totalMin = ms / 60_000L
        // Integer division truncates, so 150 minutes shows as 2 hours, while 59 minutes stays in
        // minutes.
        if (totalMin >= 60) {
            stringResource(R.string.connection_offline_gap_hours, (totalMin / 60).toInt())
        } else {
            stringResource(R.string.connection_offline_gap_minutes, totalMin.toInt())
        }
    }

    // Expansion is toggled on caller-owned state. Query edits go to the view model instead, and
    // chatQuery is only read here.
    ChatListHeader(
        expanded = chatSearchExpanded.value,
        onToggle = { chatSearchExpanded.value = !chatSearchExpanded.value },
        query = chatQuery.value,
        onQueryChange = chatListViewModel::onSearchChange,
    )
    ConnectionBanner(
        isConnected = isConnected,
        offlineGapText = offlineGapText,
        sessionStolen = sessionStolen,
        onReclaim = { chatListViewModel.reclaimSession() },
        tunnelDown = tunnelDown,
        noInternet = noInternet,
        exactAlarmMissing = exactAlarmMissing,
        onConfigureExactAlarm = {
            org.evvato.sync.util.SystemSettings.openExactAlarmSettings(ctx)
        },
        nextRetryAtMs = nextRetryAtMs,
        routerCycling = routerCycling,
        routerNoMethod = routerNoMethod,
    )
    // Auto-clear the offline gap label after 10 seconds so the header doesn't
    // stay cluttered indefinitely.
    if (offlineGapText != null && isConnected) {
        // The effect is keyed on the label text, so a new label cancels the 10-second timer and
        // starts it again. Losing the connection removes the effect from composition, which
        // cancels it before any dismissal.
        androidx.compose.runtime.LaunchedEffect(offlineGapText) {
            kotlinx.coroutines.delay(10_000)
            chatListViewModel.dismissOfflineGap()
        }
    }
}
