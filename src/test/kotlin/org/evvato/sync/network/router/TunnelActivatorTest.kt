package org.evvato.sync.network.router

import android.content.Context
import android.net.ConnectivityManager
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evvato.sync.network.tunnel.ByeDpiEngine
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

        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex -> ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("ok".toByteArray()) } }
        server.start()
        try {
            val client = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", wt.socksPort!!))).build()
            val body = client.newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}/").build()).execute().use { it.body!!.string() }
            assertEquals("ok", body)
        } finally {
            server.stop(0)
            activator.stop()
        }
    }
}
