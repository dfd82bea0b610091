package org.evvato.sync.ui.screens.chat

import kotlinx.coroutines.flow.FlowCollector
import org.evvato.sync.data.model.Message

// Emits the highest server sequence among the messages received from the contact.
internal class ContactSeqMapper(
    private val collector: FlowCollector<Long?>,
    private val viewModel: DialogViewModel,
) : FlowCollector<List<Message>> {
    /**
     * With no contact messages carrying a server sequence, this emits null.
     */
    override suspend fun emit(value: List<Message>) {
        val contactId = viewModel.contactId
        collector.emit(value.filter { it.from == contactId }.mapNotNull { it.serverSeq }.maxOrNull())
    }
}
