package org.evvato.sync.network.tunnel

import org.json.JSONArray
import org.json.JSONObject

/**
 * Static xray config used when no method has been activated: one VLESS + Reality outbound per
 * L1 endpoint behind a least-ping balancer, a loopback SOCKS inbound, and the metrics inbound
 * that serves /debug/vars and /observatory to [XrayMetricsClient].
 */
object XrayConfigBuilder {

    fun build(endpoints: List<TunnelLayer>, socksPort: Int, metricsPort: Int): String {
        val vless = endpoints.filterIsInstance<TunnelLayer.Layer1Vless>()
        val outbounds = JSONArray()
        vless.forEach { l1 ->
            outbounds.put(JSONObject().apply {
                put("tag", l1.id)
                put("protocol", "vless")
                put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().apply {
                    put("address", l1.host)
                    put("port", l1.port)
                    put("users", JSONArray().put(JSONObject().put("id", l1.uuid).put("encryption", "none")))
                })))
                put("streamSettings", JSONObject().apply {
                    put("network", "xhttp")
                    put("security", "reality")
                    put("xhttpSettings", JSONObject().put("path", l1.xhttpPath))
                    put("realitySettings", JSONObject().apply {
                        put("serverName", l1.donorSni)
                        put("publicKey", l1.realityPublicKey)
                        put("shortId", l1.realityShortId)
                        put("spiderX", l1.spiderX)
                        put("fingerprint", "chrome")
                    })
                })
            })
        }
        outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
        val tags = JSONArray(vless.map { it.id })
        val socksRule = JSONObject().put("type", "field").put("inboundTag", JSONArray(listOf("socks-in")))
        if (vless.isEmpty()) socksRule.put("outboundTag", "direct") else socksRule.put("balancerTag", "l1")
        val routing = JSONObject().apply {
            put("balancers", JSONArray().put(JSONObject().apply {
                put("tag", "l1")
                put("selector", tags)
                put("strategy", JSONObject().put("type", "leastPing"))
            }))
            put("rules", JSONArray().apply {
                put(JSONObject().put("type", "field").put("inboundTag", JSONArray(listOf("metrics-in"))).put("outboundTag", "metrics_out"))
                put(socksRule)
            })
        }
        val inbounds = JSONArray().apply {
            put(JSONObject().apply {
                put("tag", "socks-in")
                put("listen", "127.0.0.1")
                put("port", socksPort)
                put("protocol", "socks")
                put("settings", JSONObject().put("auth", "noauth").put("udp", true))
            })
            put(JSONObject().apply {
                put("tag", "metrics-in")
                put("listen", "127.0.0.1")
                put("port", metricsPort)
                put("protocol", "dokodemo-door")
                put("settings", JSONObject().put("address", "127.0.0.1"))
            })
        }
        return JSONObject().apply {
            put("log", JSONObject().put("loglevel", "warning"))
            put("metrics", JSONObject().put("tag", "metrics_out"))
            put("observatory", JSONObject().put("subjectSelector", tags))
            put("inbounds", inbounds)
            put("outbounds", outbounds)
            put("routing", routing)
        }.toString()
    }
}
