/*
 * Routes blobs from a relay queue into the shared pipeline, tagged with their queue id.
 */
package org.evvato.sync.data.repository.messaging

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Hands relayed blobs to [MessagePipelineImpl].
 */
@Singleton
class RelayDispatcher @Inject constructor(
    private val impl: MessagePipelineImpl,
) {
    /**
     * The pipeline's Boolean outcome is returned as is, with no checks added here.
     */
    suspend fun handleRelayedBlob(queueId: String, blob: ByteArray): Boolean =
        impl.handleRelayedBlob(queueId, blob)
}
