package org.evvato.sync.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import org.evvato.sync.network.relay.WsRelayChannel
import org.evvato.sync.network.relay.WsSenderImpl

/**
 * Binds the relay channel's socket sender to the WsManager-backed implementation.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class RelayModule {

    @Binds
    abstract fun bindWsSender(impl: WsSenderImpl): WsRelayChannel.WsSender
}
