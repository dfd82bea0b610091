/*
 * Wires the tunnel layer. It loads endpoint configuration from a bundled asset and creates one IO
 * coroutine scope shared by the engines and the metrics client. It also builds the VPN detector,
 * the Xray and ByeDpi engines and the metrics client, starting the detector and the metrics client
 * as they are provided. Both engine adapters are exposed as TunnelEngineApi under different names,
 * so they can be injected side by side, along with the selector's IO dispatcher and a null parent
 * job.
 */
package org.evvato.sync.di

import android.content.Context
import android.net.ConnectivityManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.evvato.sync.core.resilientScope
import org.evvato.sync.network.router.ByeDpiEngineAdapter
import org.evvato.sync.network.router.TunnelEngineApi
import org.evvato.sync.network.router.XrayEngineAdapter
import org.evvato.sync.network.tunnel.ByeDpiEngine
import org.evvato.sync.network.tunnel.EndpointPool
import org.evvato.sync.network.tunnel.TunnelConfig
import org.evvato.sync.network.tunnel.VpnDetector
import org.evvato.sync.network.tunnel.XrayEngine
import org.evvato.sync.network.tunnel.XrayMetricsClient

@Module
@InstallIn(SingletonComponent::class)
object TunnelModule {

    private const val ASSET_PATH = "tunnel/endpoints.json"

    // Falls back to the default config if the asset is missing or unparsable.
    @Provides @Singleton
    fun provideTunnelConfig(@ApplicationContext ctx: Context): TunnelConfig = runCatching {
        // Parsed once because the config is a singleton. `use` closes the reader even when parsing
        // throws.
        ctx.assets.open(ASSET_PATH).bufferedReader().use { EndpointPool.parse(it.readText()) }
    }.getOrElse { TunnelConfig() }

    /**
     * Every TunnelScope-qualified consumer in this module gets this same scope instance, so the
     * engines and the metrics client share its dispatcher and lifetime.
     */
    @Provides @Singleton @TunnelScope
    fun provideTunnelScope(): CoroutineScope = resilientScope(Dispatchers.IO, "TunnelScope")

    @Provides @Singleton
    fun provideVpnDetector(@ApplicationContext ctx: Context): VpnDetector {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // start() runs during provision, so the detector is already running when first injected,
        // including where the proxy selectors read its active flag.
        return VpnDetector(cm).also { it.start() }
    }

    @Provides @Singleton
    fun provideXrayEngine(
        @ApplicationContext ctx: Context,
        @TunnelScope scope: CoroutineScope,
        config: TunnelConfig,
        vpnDetector: VpnDetector,
    ): XrayEngine = XrayEngine(
        context = ctx,
        endpoints = { EndpointPool.flatten(config) },
        vpnDetector = vpnDetector,
        scope = scope,
    )

    @Provides @Singleton
    fun provideByeDpiEngine(@TunnelScope scope: CoroutineScope): ByeDpiEngine =
        ByeDpiEngine(scope = scope)

    @Provides @Singleton
    fun provideXrayMetricsClient(
        engine: XrayEngine,
        @TunnelScope scope: CoroutineScope,
    ): XrayMetricsClient = XrayMetricsClient(
        metricsPort = engine.metricsPort,
        scope = scope,
    ).also { it.start() }

    @Provides @Singleton @Named("tunnelEngine.xray")
    fun provideXrayTunnelEngine(adapter: XrayEngineAdapter): TunnelEngineApi = adapter

    @Provides @Singleton @Named("tunnelEngine.byedpi")
    fun provideByeDpiTunnelEngine(adapter: ByeDpiEngineAdapter): TunnelEngineApi = adapter

    /**
     * This binding is not scoped, but Dispatchers.IO is a shared object, so every injection
     * receives the same dispatcher.
     */
    @Provides @Named("tunnelSelector.ioDispatcher")
    fun provideTunnelSelectorIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

    // No parent job is supplied to the selector.
    @Provides @Singleton @Named("tunnelSelector.parentJob")
    fun provideSelectorParentJob(): Job? = null
}
