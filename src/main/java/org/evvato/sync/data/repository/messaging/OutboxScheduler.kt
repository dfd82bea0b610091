package org.evvato.sync.data.repository.messaging

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope

/**
 * Outbox drain lifecycle.
 */
@Singleton
class OutboxScheduler @Inject constructor(
    private val impl: MessagePipelineImpl,
) {
    // Currently does nothing with the given scope.
    fun start(scope: CoroutineScope) {
    }
}
