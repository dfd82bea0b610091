/*
 * Wraps a message-list flow as a flow of the highest server sequence from others, passing each
 * list through UnreadSeqCollector when collected.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.runtime.State
import org.evvato.sync.data.model.GroupMessage

internal class UnreadSeqFlow(
    private val flow: kotlinx.coroutines.flow.Flow<List<GroupMessage>>,
    private val ownUserId: State<String>,
) : kotlinx.coroutines.flow.Flow<Long?> {
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<Long?>,
    ) {
        flow.collect(UnreadSeqCollector(collector, ownUserId))
    }
}
