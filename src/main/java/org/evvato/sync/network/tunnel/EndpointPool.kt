package org.evvato.sync.network.tunnel

import kotlinx.serialization.json.Json

/**
 * Parses the tunnel configuration JSON and flattens it into a
 * deterministically-ordered list of [TunnelLayer] endpoints.
 *
 * Forward-compatibility: `ignoreUnknownKeys = true`. If a future schema
 * version adds fields, older app builds keep working.
 *
 * Ordering of the returned list: L1 first, then L2, L3, L4, each in the
 * order the config lists them.
 */
object EndpointPool {

    /**
     * Shared tolerant `Json` instance. Unknown keys must never crash the app.
     */
    private val json = Json {
        // Unknown keys are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        prettyPrint = false
        // When a nullable-free field receives null or an unknown enum value, it takes its declared
        // default where one exists instead of failing.
        coerceInputValues = true
    }

    /**
     * Parse the raw JSON config blob. No file/DB access here.
     *
     * @throws kotlinx.serialization.SerializationException on malformed input.
     */
    fun parse(raw: String): TunnelConfig = json.decodeFromString<TunnelConfig>(raw)

    /**
     * Flatten a [TunnelConfig] into a stable [TunnelLayer] list. Order:
     *  1. L1 — per endpoint, up to one [TunnelLayer.Layer1Vless] (TCP_XHTTP),
     *     one [TunnelLayer.Layer1VlessWss] and one [TunnelLayer.Layer1Hysteria2].
     *  2. L2 — single [TunnelLayer.Layer2CfWs] if configured.
     *  3. L3 — one [TunnelLayer.Layer3FakeTls] per endpoint.
     *  4. L4 — single [TunnelLayer.Layer4WebRtc] if configured.
     *
     * L1 transports with a non-positive `port` are skipped; WSS additionally
     * requires the TCP block, whose uuid it reuses.
     */
    fun flatten(cfg: TunnelConfig): List<TunnelLayer> {
        // Entries are appended strictly as L1, L2, L3, L4, and that order is the list's contract.
        val out = mutableListOf<TunnelLayer>()

        // Endpoints are visited in config order. Each one can add up to three L1 entries, in the
        // order tcp, wss, udp.
        cfg.layer1?.endpoints?.forEach { ep ->
            // `port > 0` is the "transport is active" predicate.
            ep.tcp?.takeIf { it.port > 0 }?.let { t ->
                out += TunnelLayer.Layer1Vless(
                    endpointId = ep.id,
                    host = ep.host,
                    port = t.port,
                    uuid = t.uuid,
                    xhttpPath = t.xhttpPath,
                    xhttpPaddingRange = t.xhttpPaddingRange,
                    donorSni = ep.donorSni,
                    realityPublicKey = t.realityPublicKey,
                    realityShortId = t.realityShortId,
                    spiderX = t.spiderX,
                    transport = TunnelLayer.Layer1Vless.Transport.TCP_XHTTP,
                ).withTransportTagForId("tcp_xhttp")
            }

            // WSS needs the TCP block for its uuid. Without it, or with a port of 0 or below, no
            // WSS entry is added even if the wss block is present.
            ep.wss?.takeIf { it.port > 0 && ep.tcp != null }?.let { w ->
                // host is the WSS domain; uuid comes from the TCP block.
                out += TunnelLayer.Layer1VlessWss(
                    ep.id,
                    w.wssHost,
                    w.port,
                    ep.tcp!!.uuid,
                    w.wsPath,
                )
            }

            // Hysteria2: single UDP tunnel per endpoint.
            ep.udp?.takeIf { it.port > 0 }?.let { u ->
                out += TunnelLayer.Layer1Hysteria2(
                    endpointId = ep.id,
                    host = ep.host,
                    port = u.port,
                    auth = u.auth,
                    obfs = u.obfs,
                    // An empty obfsPassword falls back to auth.
                    obfsPassword = u.obfsPassword.ifEmpty { u.auth },
                )
            }
        }

        // Layer-2: single CF WebSocket tunnel with the fixed id "cf".
        cfg.layer2?.let { cf ->
            out += TunnelLayer.Layer2CfWs(
                endpointId = "cf",
                wsUrl = cf.wsUrl,
                authToken = cf.authToken,
            )
        }

        // Layer-3 Fake-TLS, one entry per configured endpoint.
        cfg.layer3?.endpoints?.forEach { l3 ->
            out += TunnelLayer.Layer3FakeTls(
                endpointId = l3.id,
                host = l3.host,
                port = l3.port,
                spoofedSni = l3.spoofedSni,
                secret = l3.secret,
            )
        }

        // WebRTC: single endpoint with the fixed id "rtc".
        cfg.layer4?.let { l4 ->
            out += TunnelLayer.Layer4WebRtc(
                endpointId = "rtc",
                iceServers = l4.iceServers,
            )
        }

        // A config with no layers gives an empty list, not an error.
        return out
    }

    /**
     * Returns the endpoint unchanged; the transport tag is currently not applied.
     */
    private fun TunnelLayer.Layer1Vless.withTransportTagForId(tag: String): TunnelLayer.Layer1Vless {
        return this
    }
}
