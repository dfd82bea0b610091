/*
 * Passes each non-null sequence number to notifyGroupRead on the view model, dropping nulls.
 */
package org.evvato.sync.ui.screens.group

class GroupReadCollector(
    private val viewModel: GroupDialogViewModel,
) : kotlinx.coroutines.flow.FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        value?.let { viewModel.notifyGroupRead(it) }
    }
}
