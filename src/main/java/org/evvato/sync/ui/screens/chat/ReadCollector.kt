/*
 * Passes each non-null sequence value to the view model's notifyRead and ignores null emissions.
 */
package org.evvato.sync.ui.screens.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ReadCollector(private val viewModel: DialogViewModel) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        value?.let { viewModel.notifyRead(it) }
    }
}
