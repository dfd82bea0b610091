/*
 * Turns a TunnelMethod and a list of tunnel layers into one JSON config string for a v2ray-style
 * proxy core. build finds the layer whose endpointId matches the method's backend and lets the
 * transport pick the REALITY or WebSocket outbound builder. It then adds fixed direct and block
 * outbounds, two routing rules, a DNS section, a SOCKS inbound and a metrics inbound, and prints
 * the result indented. Sections are joined only by tag strings, so "active", "socks-in",
 * "metrics-in" and "metrics-out" must agree across the helpers. No state is kept between calls;
 * only the randomly chosen fragment interval can differ between two otherwise identical builds.
 */
package org.evvato.sync.network.router

import org.json.JSONArray
import org.json.JSONObject
import org.evvato.sync.network.tunnel.TunnelLayer

/**
 * Builds a complete v2ray config JSON for given tunnel method + endpoints.
 *
 * v2ray features:
 *  - Fresh random fragment interval per session (anti-DPI)
 *  - DNS-over-HTTPS resolver chosen per method (v2ray's `dns` section)
 *  - log, dns, inbounds (socks + metrics), outbounds and routing sections
 *
 * NOT used for LOCAL_BYEDPI or DIRECT transports.
 */
object MethodConfigBuilder {

    /** Anti-DPI fragmentation interval pool — fresh random per session. */
    private val FRAGMENT_INTERVAL_POOL = listOf("5-30", "10-50", "1-25", "7-40")

    /**
     * Throws IllegalStateException for LOCAL_BYEDPI or DIRECT, or when the transport's required
     * layer type has no entry for the backend; both ports are written as given with no range
     * check.
     */
    fun build(
        method: TunnelMethod,
        endpoints: List<TunnelLayer>,
        socksPort: Int,
        metricsPort: Int
    ): String {
        // Find the right L1 data for this method.
        val l1 = endpoints.filterIsInstance<TunnelLayer.Layer1Vless>()
            .find { it.endpointId == method.backend.toEndpointId() }

        // find returns the first layer whose id matches, so later duplicates are ignored, and it
        // yields null when none matches.
        val l1Wss = endpoints.filterIsInstance<TunnelLayer.Layer1VlessWss>()
            .find { it.endpointId == method.backend.toEndpointId() }

        // One draw from the four-entry pool per build call, shared by whichever outbound is built.
        val sessionFragmentInterval = FRAGMENT_INTERVAL_POOL.random()

        val outbound = when (method.transport) {
            // Only the REALITY outbound uses l1, so only this branch requires it to be present.
            Transport.REALITY_DIRECT -> realityOutbound(
                checkNotNull(l1) { "No Layer1Vless data for backend ${method.backend}" },
                method,
                sessionFragmentInterval
            )
            Transport.VLESS_WSS_CF -> {
                // Besides throwing on null, checkNotNull smart-casts l1Wss so the next line can
                // pass it as non-null.
                checkNotNull(l1Wss) { "No Layer1VlessWss for backend ${method.backend}" }
                wssOutbound(l1Wss, method, sessionFragmentInterval)
            }
            // error throws IllegalStateException, so no config is returned for these two
            // transports.
            Transport.LOCAL_BYEDPI -> error("MethodConfigBuilder called for LOCAL_BYEDPI — this is a bug")
            Transport.DIRECT -> error("MethodConfigBuilder called for DIRECT — this is a bug")
        }

        val outbounds = JSONArray().apply {
            put(outbound)
            // The direct and block outbounds are tagged, but neither routing rule below sends
            // traffic to them.
            put(JSONObject().apply { put("tag", "direct"); put("protocol", "freedom") })
            put(JSONObject().apply { put("tag", "block"); put("protocol", "blackhole") })
        }

        val routing = JSONObject().apply {
            put("rules", JSONArray().apply {
                put(JSONObject().apply {
                    put("type", "field")
                    put("inboundTag", JSONArray(listOf("metrics-in")))
                    put("outboundTag", "metrics-out")
                })
                put(JSONObject().apply {
                    put("type", "field")
                    put("inboundTag", JSONArray(listOf("socks-in")))
                    // "active" must equal the tag set by both realityOutbound and wssOutbound, or
                    // SOCKS traffic would have no matching outbound.
                    put("outboundTag", "active")
                })
            })
        }

        val dns = buildDns(method.dnsResolver)

        val inbounds = JSONArray().apply {
            put(socksInbound(socksPort))
            put(metricsInbound(metricsPort))
        }

        val root = JSONObject().apply {
            put("log", JSONObject().apply { put("loglevel", "warning") })
            put("dns", dns)
            put("inbounds", inbounds)
            put("outbounds", outbounds)
            put("routing", routing)
            // The metrics object is tagged "metrics-out", the target of the first rule, so
            // connections to the metrics inbound reach it.
            put("metrics", JSONObject().apply { put("tag", "metrics-out") })
        }
        // Indent factor 2 gives human-readable, multi-line output rather than a compact string.
        return root.toString(2)
    }

    /** L1 VLESS + XHTTP + REALITY (Layer 1). */
    private fun realityOutbound(
        l: TunnelLayer.Layer1Vless,
        m: TunnelMethod,
        fragmentInterval: String
    ): JSONObject {
        val users = JSONArray().apply {
            put(JSONObject().apply {
                put("id", l.uuid)
                put("encryption", "none")
            })
        }
        val vnext = JSONArray().apply {
            put(JSONObject().apply {
                // A non-null connectIp overrides the layer host; with connectIp null the core
                // dials l.host. The port always comes from the method, never the layer.
                put("address", m.connectIp ?: l.host)
                put("port", m.port)
                put("users", users)
            })
        }
        val xhttp = JSONObject().apply {
            put("path", l.xhttpPath)
            // The xPaddingBytes key is written only when padding is non-null, otherwise it is left
            // out entirely.
            m.padding?.let { put("xPaddingBytes", it) }
        }
        val reality = JSONObject().apply {
            put("show", false)
            // The fingerprint enum constant's name is lowercased, so a constant named CHROME
            // becomes "chrome".
            put("fingerprint", m.fingerprint.name.lowercase())
            put("serverName", m.sni)
            put("publicKey", l.realityPublicKey)
            put("shortId", l.realityShortId)
            put("spiderX", l.spiderX)
        }
        val streamSettings = JSONObject().apply {
            put("network", "xhttp")
            put("xhttpSettings", xhttp)
            put("security", "reality")
            put("realitySettings", reality)
            put("sockopt", sockoptWithFragment(fragmentInterval))
        }
        return JSONObject().apply {
            put("tag", "active")
            put("protocol", "vless")
            put("settings", JSONObject().apply { put("vnext", vnext) })
            put("streamSettings", streamSettings)
        }
    }

    /** VLESS over WebSocket + TLS through the CDN host. */
    private fun wssOutbound(
        w: TunnelLayer.Layer1VlessWss,
        m: TunnelMethod,
        fragmentInterval: String
    ): JSONObject {
        val users = JSONArray().apply {
            put(JSONObject().apply {
                put("id", w.uuid)
                put("encryption", "none")
            })
        }
        // cdnHost wins over wssHost. When connectIp is set the socket goes to that IP, while the
        // Host and Origin headers still carry this host.
        val host = m.cdnHost ?: w.wssHost
        val vnext = JSONArray().apply {
            put(JSONObject().apply {
                put("address", m.connectIp ?: host)
                put("port", m.port)
                put("users", users)
            })
        }
        val wsSettings = JSONObject().apply {
            put("path", w.wsPath)
            put("headers", JSONObject().apply {
                put("Host", host)
                put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                put("Accept", "*/*")
                put("Accept-Language", "en-US,en;q=0.9")
                put("Origin", "https://$host")
            })
        }
        val tlsSettings = JSONObject().apply {
            put("serverName", m.sni)
            put("fingerprint", m.fingerprint.name.lowercase())
            put("alpn", JSONArray(m.alpn))
        }
        val streamSettings = JSONObject().apply {
            put("network", "ws")
            put("security", "tls")
            put("tlsSettings", tlsSettings)
            put("wsSettings", wsSettings)
            put("sockopt", sockoptWithFragment(fragmentInterval))
        }
        return JSONObject().apply {
            put("tag", "active")
            put("protocol", "vless")
            put("settings", JSONObject().apply { put("vnext", vnext) })
            put("streamSettings", streamSettings)
            // Only the WebSocket outbound enables mux, allowing up to 8 concurrent streams over
            // one connection.
            put("mux", JSONObject().apply {
                put("enabled", true)
                put("concurrency", 8)
            })
        }
    }

    /**
     * Fragmentation applies to the TLS ClientHello only: length is fixed at "10-30" and only the
     * interval varies per session.
     */
    private fun sockoptWithFragment(interval: String): JSONObject = JSONObject().apply {
        put("tcpKeepAliveInterval", -1)
        put("fragment", JSONObject().apply {
            put("packets", "tlshello")
            put("length", "10-30")
            put("interval", interval)
        })
    }

    /**
     * DNS-over-HTTPS resolver configured per method; SYSTEM falls back to
     * the local resolver only.
     */
    private fun buildDns(resolver: DnsResolver): JSONObject {
        // Written as an exhaustive when expression over DnsResolver, so adding a resolver constant
        // fails to compile until it is mapped here.
        val dohUrl = when (resolver) {
            DnsResolver.SYSTEM -> null
            DnsResolver.DOH_CF -> "https://1.1.1.1/dns-query"
            DnsResolver.DOH_GOOGLE -> "https://dns.google/dns-query"
            DnsResolver.DOH_QUAD9 -> "https://dns.quad9.net/dns-query"
        }
        // Server order matters: the DoH entry comes first when present, then "localhost"; SYSTEM
        // yields a list with "localhost" alone.
        val servers = JSONArray()
        if (dohUrl != null) {
            servers.put(JSONObject().apply {
                put("address", dohUrl)
                put("port", 443)
                put("queryStrategy", "UseIPv4")
            })
        }
        servers.put("localhost")
        return JSONObject().apply {
            put("servers", servers)
            put("queryStrategy", "UseIPv4")
        }
    }

    /**
     * Listens on loopback only, with no authentication and UDP enabled.
     */
    private fun socksInbound(port: Int): JSONObject = JSONObject().apply {
        put("tag", "socks-in")
        put("listen", "127.0.0.1")
        put("port", port)
        put("protocol", "socks")
        put("settings", JSONObject().apply {
            put("auth", "noauth")
            put("udp", true)
        })
    }

    private fun metricsInbound(port: Int): JSONObject = JSONObject().apply {
        put("tag", "metrics-in")
        put("listen", "127.0.0.1")
        put("port", port)
        put("protocol", "dokodemo-door")
        put("settings", JSONObject().apply { put("address", "127.0.0.1") })
    }

    /** Endpoint id used by the tunnel layers for this backend. */
    private fun BackendId.toEndpointId(): String = when (this) {
        BackendId.NL_1 -> "nl-1"
        BackendId.SE_1 -> "se-1"
        BackendId.SG_1 -> "sg-1"
    }
}
