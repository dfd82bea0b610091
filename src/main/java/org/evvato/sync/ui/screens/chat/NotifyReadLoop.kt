/*
 * Sends each new highest contact sequence to the view model as read, and distinctUntilChanged
 * skips repeated values.
 */
package org.evvato.sync.ui.screens.chat

import kotlinx.coroutines.flow.distinctUntilChanged

internal class NotifyReadLoop(
    private val viewModel: DialogViewModel,
) {
    suspend fun run() {
        ContactSeqFlow(viewModel.messages, viewModel)
            .distinctUntilChanged()
            .collect(ReadCollector(viewModel))
    }
}
