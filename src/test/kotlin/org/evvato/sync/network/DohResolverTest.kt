package org.evvato.sync.network

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import okhttp3.Dns
import org.evvato.sync.network.router.idleTunnelSelector
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DohResolverTest {

    // No bootstrap IPs: the code's own DoH endpoints cannot be reached, and no outside address is contacted.
    private fun resolver(): DohResolver {
        val ctx: Context = RuntimeEnvironment.getApplication()
        return DohResolver(
            idleTunnelSelector(),
            DohEndpointBootstrap({ "" }, { "" }),
            DohCache({ ctx.getSharedPreferences("doh_test", Context.MODE_PRIVATE) }, { System.currentTimeMillis() }),
        )
    }

    @Test
    fun withNoDohEndpointAnsweringLookupFallsBackToTheSystemResolver() {
        val expected: List<InetAddress> = Dns.SYSTEM.lookup("localhost")
        assertEquals(expected, resolver().lookup("localhost"))
    }

    @Test
    fun theDohEndpointsSettingPointsTheRaceAtADohServerOnThisMachine() {
        val zone = mapOf("probe-target.example" to "192.0.2.7")
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/dns-query") { ex ->
            val name = ex.requestURI.query.split('&').first { it.startsWith("name=") }.substringAfter('=')
            val answer = zone[name]?.let { """[{"name":"$name","type":1,"TTL":60,"data":"$it"}]""" } ?: "[]"
            val body = """{"Status":0,"Answer":$answer}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("sync.doh.endpoints", "http://127.0.0.1:${server.address.port}/dns-query")
        try {
            assertEquals(listOf(InetAddress.getByName("192.0.2.7")), resolver().lookup("probe-target.example"))
        } finally {
            System.clearProperty("sync.doh.endpoints")
            server.stop(0)
        }
    }
}
