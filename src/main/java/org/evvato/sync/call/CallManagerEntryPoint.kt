package org.evvato.sync.call

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Reaches the [CallManager] singleton from classes Hilt does not inject (Telecom callbacks, receivers). */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface CallManagerEntryPoint {
    fun callManager(): CallManager
}
