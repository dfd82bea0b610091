/*
 * Turns the message flow into the highest sequence from others and reports each new value as read,
 * skipping repeats.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun groupReadReceipts(
    viewModel: GroupDialogViewModel,
    ownUserId: State<String>,
) {
    UnreadSeqFlow(viewModel.messages, ownUserId)
        .distinctUntilChanged()
        .collect(GroupReadCollector(viewModel))
}
