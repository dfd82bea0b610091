/*
 * Picks the proxy for each outgoing connection from live state. An active device VPN means a
 * direct connection. An active tunnel with a local SOCKS port sends traffic through that port. Any
 * other selector state falls back to the user-configured proxy. State flows are read on every
 * call, so routing changes apply without rebuilding the HTTP client.
 */
package org.evvato.sync.di

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.ProxyProvider
import org.evvato.sync.network.router.TunnelSelector
import org.evvato.sync.network.router.TunnelSelectorState
import org.evvato.sync.network.tunnel.VpnDetector

internal class DynamicProxySelector(
    private val proxyProvider: ProxyProvider,
    private val selector: TunnelSelector,
    private val vpnDetector: VpnDetector,
    private val settings: SettingsRepository,
) : ProxySelector() {

    override fun select(uri: URI): List<Proxy> {
        // The VPN check runs first, so an active VPN overrides both the tunnel and the user proxy.
        if (vpnDetector.active.value) return listOf(Proxy.NO_PROXY)

        return when (val s = selector.state.value) {
            is TunnelSelectorState.Active -> if (s.socksPort == null) {
                listOf(Proxy.NO_PROXY)
            } else {
                listOf(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", s.socksPort)))
            }
            else -> {
                Log.w("DynamicProxySel", "select() called with non-Active selector state=${s::class.simpleName} — using user proxy fallback")
                listOf(proxyProvider.proxy)
            }
        }
    }

    override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {
    }
}
