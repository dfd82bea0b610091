package org.evvato.sync.network.tunnel

/**
 * Multi-layer tunnel descriptors.
 *
 * [Layer1Hysteria2] — hysteria2 endpoint with obfuscation.
 * [Layer1Vless] — VLESS + Reality endpoint, see [Layer1Vless.Transport].
 * [Layer1VlessWss] — VLESS over WSS.
 * [Layer2CfWs] — Cloudflare WebSocket relay.
 * [Layer3FakeTls] — fake-TLS endpoint with a spoofed SNI.
 * [Layer4WebRtc] — WebRTC DataChannel through the given ICE servers.
 */
sealed class TunnelLayer {
    abstract val endpointId: String
    /**
     * Derived from endpointId plus a per-type prefix, so the same endpointId used by different
     * layer types still yields distinct ids.
     */
    abstract val id: String

    /** Layer 1: hysteria2 endpoint with obfuscation. */
    data class Layer1Hysteria2(
        override val endpointId: String,
        val host: String,
        val port: Int,
        val auth: String,
        val obfs: String,
        val obfsPassword: String,
    ) : TunnelLayer() {
        /**
         * The "L1H2:" prefix keeps this id apart from a Layer1Vless id with the same endpointId,
         * which starts with "L1:".
         */
        override val id: String = "L1H2:$endpointId"
    }

    /**
     * Layer 1: VLESS + Reality endpoint.
     *
     * The same descriptor covers several underlying transports; the chosen
     * one is stored in [transport] and becomes part of [id].
     */
    data class Layer1Vless(
        override val endpointId: String,
        val host: String,
        val port: Int,
        val uuid: String,
        val xhttpPath: String,
        val xhttpPaddingRange: String,
        val donorSni: String,
        val realityPublicKey: String,
        val realityShortId: String,
        val spiderX: String,
        val transport: Transport,
    ) : TunnelLayer() {
        /** Which VLESS transport to dial. */
        enum class Transport {
            /**
             * Constant names feed into Layer1Vless.id, so renaming one changes the ids of existing
             * descriptors.
             */
            TCP_XHTTP,
            UDP_HYSTERIA2,
        }

        /**
         * The transport is included so one endpoint dialled two ways gives two ids. For example,
         * endpointId "a" with UDP_HYSTERIA2 gives "L1:a:udp_hysteria2". Kotlin's lowercase()
         * ignores the device locale, so the id is the same on every device.
         */
        override val id: String = "L1:$endpointId:${transport.name.lowercase()}"
    }

    /** Layer 1: VLESS over a WSS path. */
    data class Layer1VlessWss(
        override val endpointId: String,
        val wssHost: String,
        val port: Int,
        val uuid: String,
        val wsPath: String,
        val fingerprint: String = "chrome",
    ) : TunnelLayer() {
        /**
         * The "L1WSS:" prefix separates this from both other layer 1 variants that share an
         * endpointId.
         */
        override val id: String = "L1WSS:$endpointId"
    }

    @Deprecated(message = "Layer 2 (CF WS relay) — unused after xray-balancer migration.")
    data class Layer2CfWs(
        override val endpointId: String,
        val wsUrl: String,
        val authToken: String,
    ) : TunnelLayer() {
        override val id: String = "L2:$endpointId"
    }

    @Deprecated(message = "Layer 3 (Fake-TLS mobile) — unused after xray-balancer migration.")
    data class Layer3FakeTls(
        override val endpointId: String,
        val host: String,
        val port: Int,
        val spoofedSni: String,
        val secret: String,
    ) : TunnelLayer() {
        override val id: String = "L3:$endpointId"
    }

    @Deprecated(message = "Layer 4 (WebRTC emergency) — unused after xray-balancer migration.")
    data class Layer4WebRtc(
        override val endpointId: String,
        val iceServers: List<String>,
    ) : TunnelLayer() {
        override val id: String = "L4:$endpointId"
    }
}
