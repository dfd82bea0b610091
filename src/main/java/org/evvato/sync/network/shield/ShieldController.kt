/*
 * Gathers on-device network diagnostics and hands them to native code for a combined report.
 * runForensics first resolves a fixed set of domains through the system resolver and through
 * DNS-over-HTTPS, then starts a local ByeDPI SOCKS proxy for each catalog method and tries a
 * SOCKS5 CONNECT through it. Each step turns its findings into a JSON string and stores it in
 * NativeBridge. Only after both setters have run does it call NativeBridge.runForensics, whose
 * JSON is decoded into ForensicsReport. All work runs on Dispatchers.IO because every probe blocks
 * on sockets or HTTP.
 */
package org.evvato.sync.network.shield

import android.util.Log
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.evvato.sync.network.byedpi.ByeDpiProxy
import org.evvato.sync.network.router.MethodCatalog
import org.evvato.sync.network.router.Transport
import org.evvato.sync.network.router.TunnelMethod
import org.evvato.sync.network.vpn.NativeBridge

private const val TAG = "ShieldController"

/**
 * Weakness Discriminator — Android side.
 *
 * Kotlin's role:
 *   1. Run the Android-specific checks (DNS via OkHttp/InetAddress, ByeDPI probes)
 *      and write results into NativeBridge.
 *   2. Call NativeBridge.runForensics().
 *   3. Parse the returned JSON into a typed ForensicsReport.
 */
@Singleton
class ShieldController @Inject constructor() {

    /**
     * Unknown keys are skipped so that extra fields in the native JSON do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Run all checks and return a structured report.
     */
    suspend fun runForensics(): ForensicsReport = withContext(Dispatchers.IO) {
        Log.i(TAG, "forensics: start")

        // ── Step 1: Android-only checks — store results in NativeBridge ──────
        val dnsJson = collectDnsResults()
        // The native call below takes no arguments, so these setters must run before it; that
        // ordering is the only link between the Android results and the native run.
        NativeBridge.setDnsResultJson(dnsJson)
        Log.i(TAG, "forensics: DNS pre-feed complete")

        val byeDpiJson = runByeDpiDiscriminator()
        NativeBridge.setByeDpiDiscResultJson(byeDpiJson)
        Log.i(TAG, "forensics: byedpi discriminator complete")

        // ── Step 2: native forensics run ──────────────────────────────────────
        val reportJson = NativeBridge.runForensics()
        Log.i(TAG, "forensics: rust complete, json_len=${reportJson.length}")

        // A decode failure is logged along with the raw JSON and then rethrown, so callers get the
        // original exception instead of a partial report.
        try {
            json.decodeFromString(ForensicsReport.serializer(), reportJson)
        } catch (e: Exception) {
            Log.e(TAG, "forensics: parse failed (${e.javaClass.simpleName}): ${e.message}")
            Log.e(TAG, "forensics: raw JSON was: $reportJson")
            throw e
        }
    }

    // ── DNS ───────────────────────────────────────────────────────────────────

    /**
     * Compare system DNS resolution vs DNS-over-HTTPS for a set of control domains.
     */
    private fun collectDnsResults(): String {
        // Both lists can be replaced with comma-separated system properties (README, "Settings").
        val controlDomains = System.getProperty("sync.shield.controlDomains")?.split(',') ?: listOf(
            "relay.example",
            "google.com",
            "apple.com",
            "github.com",
            "cloudflare.com",
        )
        val dohResolvers = System.getProperty("sync.shield.dohResolvers")?.split(',') ?: listOf(
            "https://1.1.1.1/dns-query",
            "https://dns.google/dns-query",
            "https://dns.quad9.net/dns-query",
        )

        // A fresh client is built for each run with 5 s connect and read limits. Five domains and
        // three resolvers mean up to fifteen sequential requests.
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build()

        val mismatches = JSONArray()

        for (domain in controlDomains) {
            val systemIPs = resolveSystem(domain)
            // Answers from all resolvers are pooled and deduplicated, so each domain is judged
            // against the union of DoH results.
            val dohIPs = dohResolvers.flatMap { resolver -> dohLookup(client, resolver, domain) }
                .distinct()

            // Flag as spoofed if system DNS returns IPs that share zero overlap with any DoH IP
            val overlaps = systemIPs.any { it in dohIPs }
            if (systemIPs.isNotEmpty() && dohIPs.isNotEmpty() && !overlaps) {
                mismatches.put(JSONObject().apply {
                    put("host", domain)
                    put("system_ip", systemIPs.joinToString(","))
                    put("doh_ips", JSONArray(dohIPs))
                })
            }
        }

        // The result has the shape {"spoofed": bool, "mismatches": [{host, system_ip as a
        // comma-joined string, doh_ips array}]}.
        return JSONObject().apply {
            put("spoofed", mismatches.length() > 0)
            put("mismatches", mismatches)
        }.toString()
    }

    private fun resolveSystem(host: String): List<String> = try {
        // Blank address strings are dropped. Any resolution error yields an empty list, which the
        // caller treats as no evidence.
        InetAddress.getAllByName(host).mapNotNull { it.hostAddress?.takeIf { ip -> ip.isNotEmpty() } }
    } catch (e: Exception) {
        Log.w(TAG, "dns: resolveSystem($host) failed: ${e.message}")
        emptyList()
    }

    private fun dohLookup(client: OkHttpClient, server: String, host: String): List<String> {
        return try {
            // This uses the JSON DNS API form (name and type query parameters,
            // application/dns-json), not the binary wire format.
            val req = Request.Builder()
                .url("$server?name=$host&type=A")
                .header("Accept", "application/dns-json")
                .build()
            val resp = client.newCall(req).execute()
            // A non-success status, a missing body or a missing Answer array each produce an empty
            // list.
            if (!resp.isSuccessful) { resp.close(); return emptyList() }
            val body = resp.body?.string() ?: return emptyList()
            val answers = JSONObject(body).optJSONArray("Answer") ?: return emptyList()
            (0 until answers.length())
                .map { answers.getJSONObject(it) }
                .filter { it.optInt("type") == 1 }   // A records only
                .mapNotNull { it.optString("data", "").takeIf { d -> d.isNotEmpty() } }
        } catch (e: Exception) {
            Log.w(TAG, "doh: lookup($server, $host) failed: ${e.message}")
            emptyList()
        }
    }

    // ── ByeDPI discriminator ──────────────────────────────────────────────────

    private fun runByeDpiDiscriminator(): String {
        // Only methods whose transport is LOCAL_BYEDPI are probed, one after another on the
        // calling thread.
        val byedpiMethods = MethodCatalog.generate()
            .filter { it.transport == Transport.LOCAL_BYEDPI }

        Log.i(TAG, "byedpi_disc: probing ${byedpiMethods.size} methods")

        val winners = JSONArray()
        val losers  = JSONArray()

        byedpiMethods.forEachIndexed { idx, method ->
            val port = 11090 + (idx % 4)  // rotate among ports 11090–11093
            val result = probeByeDpiMethod(method.id, method.byeDpiArgs ?: emptyList(), port)
            val entry = JSONObject().apply {
                put("id",            result.id)
                put("latency_ms",    result.latencyMs)
                put("stage_reached", result.stageReached)
                put("succeeded",     result.succeeded)
            }
            // Each method lands in exactly one of the two arrays.
            if (result.succeeded) winners.put(entry) else losers.put(entry)
            Log.d(TAG, "byedpi_disc: [${idx + 1}/${byedpiMethods.size}] ${method.id} ${if (result.succeeded) "PASS" else "FAIL"} ${result.latencyMs}ms ${result.stageReached}")
        }

        return JSONObject().apply {
            put("winners", winners)
            put("losers",  losers)
        }.toString()
    }

    /**
     * stageReached holds a label for where the probe stopped, such as the bind, the handshake or
     * the CONNECT.
     */
    private data class MethodProbeResult(
        val id: String, val latencyMs: Long, val stageReached: String, val succeeded: Boolean,
    )

    private fun probeByeDpiMethod(id: String, args: List<String>, port: Int): MethodProbeResult {
        val proxy  = ByeDpiProxy()
        /**
         * The method's own flags follow a program name and listen options that bind the proxy to
         * loopback on the chosen port. A null args list yields just the listener.
         */
        val fullArgs = (listOf("ciadpi", "-i", "127.0.0.1", "-p", port.toString()) + args)
            .toTypedArray()

        val fd = proxy.createSocket(fullArgs)
        /**
         * A negative descriptor means the listener could not be created. No thread is started, and
         * latency is reported as 0.
         */
        if (fd < 0) return MethodProbeResult(id, 0L, "socks_bind_failed", false)

        /**
         * startProxy runs on a daemon thread so it cannot keep the process alive. The 200 ms pause
         * gives it time to start accepting before the client connects.
         */
        val loopThread = Thread { proxy.startProxy(fd) }.also { it.isDaemon = true; it.start() }
        Thread.sleep(200)

        /**
         * Timing starts after the pause, so latency covers the connect, both SOCKS exchanges and
         * the reply.
         */
        val t0 = System.currentTimeMillis()
        return try {
            Socket("127.0.0.1", port).use { sock ->
                sock.soTimeout = 7_000
                // SOCKS5 greeting: version 5, one method, no authentication
                sock.getOutputStream().write(byteArrayOf(0x05, 0x01, 0x00)); sock.getOutputStream().flush()
                // The server must answer version 5 and method 0. Anything else, including end of
                // stream (-1), counts as a handshake failure.
                val r0 = sock.getInputStream().read(); val r1 = sock.getInputStream().read()
                if (r0 != 0x05 || r1 != 0x00)
                    return@use MethodProbeResult(id, elapsed(t0), "socks_handshake_failed", false)

                // SOCKS5 CONNECT to the domain name on port 443
                val host = System.getProperty("sync.shield.probeHost", "relay.example")
                // The request is laid out as version 5, command 1 (CONNECT), reserved 0, address
                // type 3 (domain name), a length byte, the name bytes, then the port in big-endian
                // order.
                val req  = byteArrayOf(0x05.toByte(), 0x01.toByte(), 0x00.toByte(),
                                       0x03.toByte(), host.length.toByte()) +
                           host.toByteArray() + byteArrayOf(0x01.toByte(), 0xBB.toByte())
                sock.getOutputStream().write(req); sock.getOutputStream().flush()

                // One read of up to 10 bytes is taken, and only the reply code at index 1 is
                // checked. A reply code of 0 means the proxy reported the connection as
                // established.
                val resp = ByteArray(10); val n = sock.getInputStream().read(resp)
                if (n >= 2 && resp[1] == 0x00.toByte())
                    MethodProbeResult(id, elapsed(t0), "http_connect", true)
                else
                    MethodProbeResult(id, elapsed(t0), "socks_connect_refused", false)
            }
        } catch (e: Exception) {
            // The exception's class name becomes the stage label, so different failure kinds stay
            // distinguishable in the report.
            MethodProbeResult(id, elapsed(t0), "exception:${e.javaClass.simpleName}", false)
        } finally {
            // This runs on every path once the thread has started, so each probe stops its proxy
            // before a later method reuses the same port.
            loopThread.interrupt()
            proxy.stopProxy(fd)
        }
    }

    /**
     * Measured in wall-clock milliseconds.
     */
    private fun elapsed(t0: Long) = System.currentTimeMillis() - t0
}
