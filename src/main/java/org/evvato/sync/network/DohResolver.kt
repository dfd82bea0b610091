package org.evvato.sync.network

import android.util.Log
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evvato.sync.network.router.TunnelSelector
import org.evvato.sync.network.router.TunnelSelectorState

/**
 * DNS for the app's OkHttp clients: answers from [DohCache], else races the DoH endpoints
 * (reached at the IPs [DohEndpointBootstrap] gives, through the tunnel's SOCKS port when one is
 * active) and falls back to the system resolver when none of them answers.
 */
@Singleton
class DohResolver @Inject constructor(
    private val tunnelSelector: TunnelSelector,
    private val bootstrap: DohEndpointBootstrap,
    private val cache: DohCache,
) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        cache.get(hostname)?.let { cached -> return cached.ips.map { InetAddress.getByName(it) } }
        val ips = runBlocking { resolve(hostname) }
        if (ips.isEmpty()) return Dns.SYSTEM.lookup(hostname)
        cache.put(hostname, ips)
        return ips.map { InetAddress.getByName(it) }
    }

    /** A records of [hostname] from the first DoH endpoint that answers; empty when none does. */
    suspend fun resolve(hostname: String): List<String> = withTimeoutOrNull(RACE_TIMEOUT_MS) {
        coroutineScope {
            val endpoints = dohEndpoints()
            val answers = Channel<List<String>>(endpoints.size)
            val jobs = endpoints.map { endpoint ->
                launch(Dispatchers.IO) {
                    answers.send(runCatching { query(endpoint, hostname) }.getOrElse {
                        Log.w(TAG, "${endpoint.host} failed: ${it.javaClass.simpleName}")
                        emptyList()
                    })
                }
            }
            var result = emptyList<String>()
            repeat(jobs.size) { if (result.isEmpty()) result = answers.receive() }
            jobs.forEach { it.cancel() }
            result
        }
    } ?: emptyList()

    private fun query(endpoint: HttpUrl, hostname: String): List<String> {
        val dohHost = endpoint.host
        // The code's own DoH hosts are reached only at the bootstrap IPs; an endpoint named by the
        // sync.doh.endpoints setting is reached at its own address.
        val endpointIps = if (dohHost in DOH_HOSTS) bootstrap.lookup(dohHost).map { InetAddress.getByName(it) }
            else Dns.SYSTEM.lookup(dohHost)
        if (endpointIps.isEmpty()) return emptyList()
        val socksPort = (tunnelSelector.state.value as? TunnelSelectorState.Active)?.socksPort
        val client = OkHttpClient.Builder()
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    if (hostname == dohHost) endpointIps else throw UnknownHostException(hostname)
            })
            .proxy(socksPort?.let { Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", it)) } ?: Proxy.NO_PROXY)
            .callTimeout(RACE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
        val url = endpoint.newBuilder()
            .addQueryParameter("name", hostname).addQueryParameter("type", "A").build()
        val request = Request.Builder().url(url).header("Accept", "application/dns-json").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val body = response.body?.string() ?: return emptyList()
            val answer = Json.parseToJsonElement(body).jsonObject["Answer"]?.jsonArray ?: return emptyList()
            return answer.map { it.jsonObject }
                .filter { it["type"]?.jsonPrimitive?.content == "1" }
                .mapNotNull { it["data"]?.jsonPrimitive?.content }
        }
    }

    companion object {
        private const val TAG = "DohResolver"
        private const val RACE_TIMEOUT_MS = 5_000L
        private val DOH_HOSTS = listOf("cloudflare-dns.com", "dns.google", "dns.mullvad.net")

        /** DoH endpoint URLs: the `sync.doh.endpoints` setting (comma-separated), else the code's own hosts. */
        private fun dohEndpoints(): List<HttpUrl> = (System.getProperty("sync.doh.endpoints")?.split(',')
            ?: DOH_HOSTS.map { "https://$it/dns-query" }).map { it.trim().toHttpUrl() }
        val DOH_ENDPOINT_COUNT: Int get() = dohEndpoints().size
    }
}
