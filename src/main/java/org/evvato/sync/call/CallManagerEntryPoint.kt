package org.evvato.sync.call

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Lets the Telecom connection classes, which are not injected, fetch the singleton CallManager
 * from the application graph.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface CallManagerEntryPoint {
    fun callManager(): CallManager
}
