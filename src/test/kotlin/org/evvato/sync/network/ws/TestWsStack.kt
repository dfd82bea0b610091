package org.evvato.sync.network.ws

import android.content.Context
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.DohCache
import org.evvato.sync.network.DohEndpointBootstrap
import org.evvato.sync.network.DohResolver
import org.evvato.sync.network.NetworkMonitor
import org.evvato.sync.network.ProxyProvider
import org.evvato.sync.network.router.idleTunnelSelector
import org.evvato.sync.telemetry.NetworkEvent
import org.evvato.sync.telemetry.NetworkObserver

/** One app's WebSocket stack, wired as Hilt wires it, with the tunnel selector idle (direct). */
fun testWsStack(ctx: Context, auth: AuthRepository, settings: SettingsRepository): Pair<WsManager, WsConnection> {
    val selector = idleTunnelSelector()
    val proxy = ProxyProvider(settings)
    val monitor = NetworkMonitor(ctx)
    val observer = object : NetworkObserver { override fun record(event: NetworkEvent) {} }
    val dns = DohResolver(
        selector, DohEndpointBootstrap({ "" }, { "" }),
        DohCache({ ctx.getSharedPreferences("doh_test", Context.MODE_PRIVATE) }, { System.currentTimeMillis() }),
    )
    val connection = WsConnection(ctx, auth, proxy, monitor, LastActiveTracker(ctx), observer, selector, dns)
    return WsManager(connection, WsRouter(observer), WsSignalingChannel(connection, proxy, monitor), selector, monitor) to connection
}
