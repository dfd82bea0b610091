package org.evvato.sync.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import org.evvato.sync.network.relay.WsRelayChannel
import org.evvato.sync.network.relay.WsSenderImpl

/** Binds the relay channel's socket port to the WsManager-backed sender. */
@Module
@InstallIn(SingletonComponent::class)
abstract class RelayBindingsModule {

    @Binds @Singleton
    abstract fun bindWsSender(impl: WsSenderImpl): WsRelayChannel.WsSender
}
