/*
 * Reduces each message list to the highest server sequence from other senders and emits it
 * downstream.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.runtime.State
import org.evvato.sync.data.model.GroupMessage

internal class UnreadSeqCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Long?>,
    private val ownUserId: State<String>,
) : kotlinx.coroutines.flow.FlowCollector<List<GroupMessage>> {
    override suspend fun emit(
        value: List<GroupMessage>,
    ) {
        // Emits null when no other sender's message has a serverSeq, as with an empty list.
        collector.emit(
            value
                .filter { it.from != ownUserId.value }
                .mapNotNull { it.serverSeq }
                .maxOrNull(),
        )
    }
}
