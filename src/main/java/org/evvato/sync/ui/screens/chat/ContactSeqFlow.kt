/*
 * Turns each upstream message list into a nullable sequence number by collecting the list through
 * a ContactSeqMapper that reads the view model.
 */
package org.evvato.sync.ui.screens.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.evvato.sync.data.model.Message

internal class ContactSeqFlow(
    private val upstream: Flow<List<Message>>,
    private val viewModel: DialogViewModel,
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect(ContactSeqMapper(collector, viewModel))
    }
}
