/*
 * Suspends until the deferred is completed, then returns its SentAck or rethrows its failure.
 */
package org.evvato.sync.data.repository.messaging

import kotlinx.coroutines.CompletableDeferred

internal class AwaitSendAckAck(private val deferred: CompletableDeferred<MessagePipelineImpl.SentAck>) {
    suspend operator fun invoke() = deferred.await()
}
