// Stand-in (stubs/native) for the native forensics library behind NativeBridge: it combines the DNS and ByeDPI
// results fed by ShieldController with its own TCP-reset and SNI handshake checks against sync.shield.probeHost.
// Packet TTLs can't be read from the JVM, so middlebox_ttl is null and server_ttl_estimate is 0 (unknown).
package org.evvato.sync.network.vpn

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

object NativeBridge {
    @Volatile private var dnsResultJson = """{"spoofed":false,"mismatches":[]}"""
    @Volatile private var byeDpiDiscResultJson = """{"winners":[],"losers":[]}"""

    fun setDnsResultJson(json: String) { dnsResultJson = json }

    fun setByeDpiDiscResultJson(json: String) { byeDpiDiscResultJson = json }

    fun runForensics(): String {
        val host = System.getProperty("sync.shield.probeHost", "relay.example")
        val donor = System.getProperty("sync.shield.donorSni", "example.com")
        val real = handshake(host, host)
        val noSni = handshake(host, null)
        val donorOk = handshake(host, donor)
        val classification = when {
            real.ok && noSni.ok && donorOk.ok -> "clean"
            !real.ok && (noSni.ok || donorOk.ok) -> "sni_filtering"
            !real.ok && !noSni.ok && !donorOk.ok -> "ip_blocked"
            else -> "inconclusive"
        }
        return JSONObject()
            .put("timestamp_ms", System.currentTimeMillis())
            .put("dns", JSONObject(dnsResultJson))
            .put("tcp_rst", JSONObject().put("rst_injected", real.reset).put("middlebox_ttl", JSONObject.NULL).put("server_ttl_estimate", 0))
            .put("sni", JSONObject().put("no_sni_ok", noSni.ok).put("real_sni_ok", real.ok).put("donor_sni_ok", donorOk.ok).put("classification", classification))
            .put("byedpi_disc", JSONObject(byeDpiDiscResultJson))
            .toString()
    }

    private class Outcome(val ok: Boolean, val reset: Boolean)

    /**
     * A TLS handshake with [host]:443 naming [sni]; the certificate is not judged, only whether the server answers.
     * TLS goes over a plain socket to the resolved address under the server name [sni], or the address literal (no
     * SNI): a TLS socket that connects itself (Conscrypt) names the connect host whatever its parameters say.
     */
    private fun handshake(host: String, sni: String?): Outcome = try {
        val anyCert = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf(anyCert), null) }
        val address = InetAddress.getByName(host)
        val plain = Socket().apply { connect(InetSocketAddress(address, 443), 5_000); soTimeout = 5_000 }
        (ctx.socketFactory.createSocket(plain, sni ?: address.hostAddress, 443, true) as SSLSocket).use { it.startHandshake() }
        Outcome(ok = true, reset = false)
    } catch (e: Exception) {
        Outcome(ok = false, reset = e is SocketException && e.message?.contains("reset", ignoreCase = true) == true)
    }
}
