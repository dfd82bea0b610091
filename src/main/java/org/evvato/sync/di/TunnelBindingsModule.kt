/*
 * Maps each tunnel-routing interface to one concrete class for Hilt. Code that asks for a WsProbe,
 * FreezeProbe, NetworkSlotSource, VpnSource, LastGoodStore, Clock or CycleTelemetrySink receives
 * the class named in its binding. Every binding is singleton-scoped, so all consumers of an
 * interface share one instance.
 */
package org.evvato.sync.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import org.evvato.sync.network.router.AndroidNetworkSlotSource
import org.evvato.sync.network.router.Clock
import org.evvato.sync.network.router.CycleTelemetryReporter
import org.evvato.sync.network.router.CycleTelemetrySink
import org.evvato.sync.network.router.FreezeProbe
import org.evvato.sync.network.router.LastGoodStore
import org.evvato.sync.network.router.NetworkSlotSource
import org.evvato.sync.network.router.OkHttpFreezeProbe
import org.evvato.sync.network.router.OkHttpWsProbe
import org.evvato.sync.network.router.SettingsLastGoodStore
import org.evvato.sync.network.router.SystemClockAdapter
import org.evvato.sync.network.router.VpnDetectorVpnSource
import org.evvato.sync.network.router.VpnSource
import org.evvato.sync.network.router.WsProbe

@Module
@InstallIn(SingletonComponent::class)
abstract class TunnelBindingsModule {

    /**
     * Binds generates no factory code, so Hilt must be able to construct OkHttpWsProbe itself, and
     * the same holds for each implementation bound below.
     */
    @Binds @Singleton
    abstract fun bindWsProbe(impl: OkHttpWsProbe): WsProbe

    @Binds @Singleton
    abstract fun bindFreezeProbe(impl: OkHttpFreezeProbe): FreezeProbe

    @Binds @Singleton
    abstract fun bindNetworkSlotSource(impl: AndroidNetworkSlotSource): NetworkSlotSource

    @Binds @Singleton
    abstract fun bindVpnSource(impl: VpnDetectorVpnSource): VpnSource

    @Binds @Singleton
    abstract fun bindLastGoodStore(impl: SettingsLastGoodStore): LastGoodStore

    /**
     * Consumers depend on Clock instead of the system clock, so changing this one binding changes
     * the time source for all of them.
     */
    @Binds @Singleton
    abstract fun bindClock(impl: SystemClockAdapter): Clock

    @Binds @Singleton
    abstract fun bindCycleTelemetrySink(impl: CycleTelemetryReporter): CycleTelemetrySink
}
