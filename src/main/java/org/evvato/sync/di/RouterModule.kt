package org.evvato.sync.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import org.evvato.sync.network.router.BypassSelector
import org.evvato.sync.network.router.BypassSelectorImpl
import org.evvato.sync.network.router.Detector
import org.evvato.sync.network.router.DetectorImpl
import org.evvato.sync.network.router.TunnelActivator
import org.evvato.sync.network.router.TunnelActivatorImpl

/**
 * Binds the Router's interfaces to their implementations, which are singletons themselves.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class RouterModule {

    @Binds
    abstract fun bindDetector(impl: DetectorImpl): Detector

    @Binds
    abstract fun bindBypassSelector(impl: BypassSelectorImpl): BypassSelector

    @Binds
    abstract fun bindTunnelActivator(impl: TunnelActivatorImpl): TunnelActivator
}
