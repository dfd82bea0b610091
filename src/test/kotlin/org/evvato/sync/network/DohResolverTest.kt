package org.evvato.sync.network

import android.content.Context
import java.net.InetAddress
import okhttp3.Dns
import org.evvato.sync.network.router.idleTunnelSelector
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DohResolverTest {

    @Test
    fun withNoDohEndpointAnsweringLookupFallsBackToTheSystemResolver() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        // No bootstrap IPs: no DoH endpoint can be reached, and no outside address is contacted.
        val resolver = DohResolver(
            idleTunnelSelector(),
            DohEndpointBootstrap({ "" }, { "" }),
            DohCache({ ctx.getSharedPreferences("doh_test", Context.MODE_PRIVATE) }, { System.currentTimeMillis() }),
        )
        val expected: List<InetAddress> = Dns.SYSTEM.lookup("localhost")
        assertEquals(expected, resolver.lookup("localhost"))
    }
}
