package org.evvato.sync.network

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Method
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import org.evvato.sync.network.router.DetectorImpl
import org.evvato.sync.network.router.FreezeOutcome
import org.evvato.sync.network.router.FreezeProbe
import org.evvato.sync.network.router.NetworkSlotSource
import org.evvato.sync.network.router.SystemClockAdapter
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

    /** Runs [block] with the DoH endpoints setting pointed at a DoH server on this machine answering [zone]. */
    private fun withDohServer(zone: Map<String, String>, block: () -> Unit) {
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
        try { block() } finally {
            System.clearProperty("sync.doh.endpoints")
            server.stop(0)
        }
    }

    @Test
    fun withNoDohEndpointAnsweringLookupFallsBackToTheSystemResolver() {
        val expected: List<InetAddress> = Dns.SYSTEM.lookup("localhost")
        assertEquals(expected, resolver().lookup("localhost"))
    }

    @Test
    fun theDohEndpointsSettingPointsTheRaceAtADohServerOnThisMachine() =
        withDohServer(mapOf("probe-target.example" to "192.0.2.7")) {
            assertEquals(listOf(InetAddress.getByName("192.0.2.7")), resolver().lookup("probe-target.example"))
        }

    /** DetectorImpl's DNS-poisoning probe (the pom points its host, sync.probe.dnsHost, at localhost). */
    private fun dnsProbe(): DetectorImpl.ProbeResult {
        val detector = DetectorImpl(
            NetworkMonitor(RuntimeEnvironment.getApplication()), resolver(), SystemClockAdapter(),
            object : NetworkSlotSource {
                override fun current() = "none"
                override val slots = emptyFlow<String>()
                override val validated = emptyFlow<Boolean>()
            },
            object : FreezeProbe { override suspend fun probe(socksPort: Int?, timeoutMs: Long): FreezeOutcome = error("unused") },
            Dispatchers.IO,
        )
        val probe: Method = DetectorImpl::class.java.getDeclaredMethod("probeDnsPoisoning", Continuation::class.java)
        probe.isAccessible = true
        return runBlocking { suspendCoroutineUninterceptedOrReturn<Any?> { probe.invoke(detector, it) } } as DetectorImpl.ProbeResult
    }

    @Test
    fun theDnsPoisoningProbeComparesTheSystemAnswerWithTheDohAnswerAlone() {
        // No DoH endpoint answers: the probe is incomplete, not the system's answer compared with itself.
        System.setProperty("sync.doh.endpoints", "http://127.0.0.1:9/dns-query")
        try { assertEquals(DetectorImpl.ProbeResult.ERRORED, dnsProbe()) } finally { System.clearProperty("sync.doh.endpoints") }
        withDohServer(mapOf("localhost" to "192.0.2.7")) { assertEquals(DetectorImpl.ProbeResult.POSITIVE, dnsProbe()) }
    }
}
