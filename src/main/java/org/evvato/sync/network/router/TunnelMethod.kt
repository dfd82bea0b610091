/*
 * Value describing one way to reach a backend: transport, CDN host, SNI, fingerprint, ALPN, port,
 * DNS resolver and optional extras with defaults.
 */
package org.evvato.sync.network.router

data class TunnelMethod(
    val id: String,
    val zone: MethodZone,
    val transport: Transport,
    val backend: BackendId,
    val cdnHost: String?,
    val sni: String,
    val fingerprint: Fingerprint,
    val alpn: List<String>,
    val port: Int,
    val padding: String?,
    val dnsResolver: DnsResolver,
    val byeDpiArgs: List<String>? = null,
    val tier: Int = 0,
    val connectIp: String? = null,
) {
    companion object {
        /**
         * Preset with direct transport, backend NL_1, port 443, system DNS and tier 0, leaving
         * byeDpiArgs and connectIp at their null defaults.
         */
        val DIRECT = TunnelMethod(
            id = "direct",
            zone = MethodZone.SIMPLE,
            transport = Transport.DIRECT,
            backend = BackendId.NL_1,
            cdnHost = null,
            sni = "",
            fingerprint = Fingerprint.CHROME,
            alpn = emptyList(),
            port = 443,
            padding = null,
            dnsResolver = DnsResolver.SYSTEM,
            tier = 0,
        )
    }
}
