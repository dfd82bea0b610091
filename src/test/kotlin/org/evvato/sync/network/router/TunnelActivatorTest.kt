package org.evvato.sync.network.router

import android.content.Context
import android.net.ConnectivityManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evvato.sync.di.TunnelModule
import org.evvato.sync.network.tunnel.ByeDpiEngine
import org.evvato.sync.network.tunnel.EndpointPool
import org.evvato.sync.network.tunnel.VpnDetector
import org.evvato.sync.network.tunnel.XrayEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TunnelActivatorTest {

    @Test
    fun lastGoodRanksFirstAndAFailedMethodFallsBackToTheNextWhoseProxyCarriesTraffic() = runBlocking {
        val catalog = MethodCatalog.tiers().flatten()
        val byeDpi = catalog.filter { it.transport == Transport.LOCAL_BYEDPI }
        val lastGood = byeDpi.last().id
        val ranked = BypassSelectorImpl().select(Signature(rstInjection = true, producedAtMs = 1), "wifi:1", lastGood, catalog)
        assertEquals(lastGood, ranked.ordered[0].id)

        val ctx: Context = RuntimeEnvironment.getApplication()
        val scope = CoroutineScope(Dispatchers.IO)
        val vpn = VpnDetector(ctx.getSystemService(ConnectivityManager::class.java)!!)
        val xray = XrayEngineAdapter(XrayEngine(ctx, { emptyList() }, vpn, scope))
        val handshakes = mutableListOf<Int?>()
        // The first handshake fails, as a blocked method would; later ones pass.
        val wsProbe = object : WsProbe {
            override suspend fun handshake(socksPort: Int?, timeoutMs: Long): Boolean {
                handshakes += socksPort
                return handshakes.size > 1
            }
        }
        val activator = TunnelActivatorImpl(xray, ByeDpiEngineAdapter(ByeDpiEngine(scope)), wsProbe, SystemClockAdapter(), Dispatchers.IO)
        activator.activate(ranked)

        val wt = activator.workingTransport.value
        assertEquals(ranked.ordered[1].id, wt.method?.id)
        assertEquals(handshakes.last(), wt.socksPort)
        try {
            assertEquals("ok", getThroughSocks(wt.socksPort!!))
        } finally {
            activator.stop()
        }
    }

    @Test
    fun xrayMethodsRunOnTheShippedEndpointDataAndCarryTrafficThroughTheStandInsSocksPort() = runBlocking {
        val ctx: Context = RuntimeEnvironment.getApplication()
        // As an install does (Robolectric sets no nativeLibraryDir): libxray.so in it (surefire sets SYNC_ENGINES_CP).
        ctx.applicationInfo.nativeLibraryDir = ctx.getDir("lib", Context.MODE_PRIVATE).path
        File("stubs/engines/libxray.so").copyTo(File(ctx.applicationInfo.nativeLibraryDir, "libxray.so"), true).setExecutable(true)
        val layers = EndpointPool.flatten(TunnelModule.provideTunnelConfig(ctx))
        val xrayMethods = MethodCatalog.tiers().flatten().filter { it.transport == Transport.REALITY_DIRECT || it.transport == Transport.VLESS_WSS_CF }
        xrayMethods.forEach { MethodConfigBuilder.build(it, layers, 1, 2) }
        val vpn = VpnDetector(ctx.getSystemService(ConnectivityManager::class.java)!!)
        val xray = XrayEngineAdapter(XrayEngine(ctx, { layers }, vpn, CoroutineScope(Dispatchers.IO)))
        try {
            for (method in xrayMethods.distinctBy { it.transport }) {
                xray.activate(method)
                assertEquals("ok", getThroughSocks(withTimeout(30_000) { xray.socksPort.filterNotNull().first() }))
            }
        } finally {
            xray.stop()
        }
    }

    private fun getThroughSocks(socksPort: Int): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex -> ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("ok".toByteArray()) } }
        server.start()
        try {
            val client = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))).build()
            return client.newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}/").build()).execute().use { it.body!!.string() }
        } finally {
            server.stop(0)
        }
    }
}
