package org.evvato.sync.network.tunnel

import java.security.MessageDigest

/**
 * Deterministic, human-comparable fingerprint of a [TunnelConfig] that makes it
 * obvious *which* field of *which* endpoint differs between two configs.
 *
 * Design notes:
 *  - NOT a security boundary. Only light, cheap normalisation is applied
 *    (host case, trailing dot, leading '/', whitespace).
 *  - A leaf is emitted even when the value is empty ("" hashes to a stable
 *    constant), so an emptied field still shows up as a difference.
 *  - Each leaf value is a short SHA-256 hex of a fixed salt + endpoint id +
 *    field path + canonical value, so the same value in two fields or two
 *    endpoints hashes differently.
 *
 * Output is one field-path -> leafHash map per endpoint plus a single
 * `aggregate` digest over all leaves. Identical configs produce identical
 * maps; any single-field difference flips that one leaf.
 */
object ConfigFingerprint {

    /** Domain-separation salt for per-leaf hashes. */
    private const val SALT = "phantom-cfgfp-v1"

    /** Short hex length kept per leaf. */
    private const val HASH_HEX_LEN = 16

    /**
     * Leaves and the aggregate follow config order, so reordering endpoints changes the aggregate
     * even when every leaf is unchanged.
     */
    fun compute(cfg: TunnelConfig): TunnelConfigFingerprint {
        val endpoints = cfg.layer1?.endpoints ?: emptyList()
        val epFps = endpoints.map { ep ->
            val fields = LinkedHashMap<String, String>()
            fun put(field: String, value: String) {
                fields[field] = fp(ep.id, field, value)
            }
            // Every endpoint gets this leaf, even when it has no transport blocks.
            put("donorSni", canonHost(ep.donorSni))
            // A missing transport block emits no leaves at all. This differs from a present block
            // with empty values, which still emits leaves.
            ep.tcp?.let { t ->
                put("tcp.uuid", canonOpaque(t.uuid))
                put("tcp.port", canonPort(t.port))
                put("tcp.xhttpPath", canonPath(t.xhttpPath))
                put("tcp.shortId", canonOpaque(t.realityShortId))
                put("tcp.publicKey", canonOpaque(t.realityPublicKey))
            }
            ep.wss?.let { w ->
                put("wss.host", canonHost(w.wssHost))
                put("wss.port", canonPort(w.port))
                put("wss.path", canonPath(w.wsPath))
            }
            ep.udp?.let { u ->
                val authTag = fp(ep.id, "udp.auth", canonOpaque(u.auth))
                put("udp.port", canonPort(u.port))
                put("udp.obfs", canonObfs(u.obfs))
                fields["udp.auth"] = authTag
                // An empty obfsPassword falls back to auth, so it reuses the auth leaf.
                fields["udp.obfsPassword"] = if (u.obfsPassword.isEmpty())
                    // With an empty obfsPassword, this leaf equals the udp.auth leaf, so changing
                    // auth flips both leaves.
                    authTag
                else
                    fp(ep.id, "udp.obfsPassword", canonOpaque(u.obfsPassword))
            }
            TunnelConfigFingerprint.EndpointFingerprint(
                id = ep.id,
                fields = fields,
                configGen = ep.configGen,
            )
        }

        // The aggregate joins per-endpoint strings like "ep1:ab12…,cd34…" with "|". It depends on
        // both the endpoint order and the field order.
        val aggregate = sha256Hex(
            epFps.joinToString("|") { ep ->
                ep.id + ":" + ep.fields.values.joinToString(",")
            },
        ).take(HASH_HEX_LEN)

        return TunnelConfigFingerprint(endpoints = epFps, aggregate = aggregate)
    }

    // ── Canonicalisation (cheap, no security goal) ──────────────────

    private fun canonHost(raw: String): String {
        var s = raw.trim().lowercase()
        // Only one trailing dot is removed, so "Example.COM." becomes "example.com".
        if (s.endsWith(".")) s = s.removeSuffix(".")
        return s
    }

    /**
     * Only trailing whitespace is trimmed. "//api/ " becomes "/api/", and an empty path becomes
     * "/".
     */
    private fun canonPath(raw: String): String {
        val s = raw.trimEnd()
        return "/" + s.trimStart('/')
    }

    private fun canonPort(port: Int): String = port.toString()

    private fun canonOpaque(raw: String): String = raw.trim()

    /** obfs is an algorithm token; only surrounding whitespace is removed. */
    private fun canonObfs(raw: String): String = raw.trim()

    // ── Hashing ────────────────────────────────────────────────────

    private fun fp(endpointId: String, field: String, value: String): String {
        // The endpoint id and field path are part of the material, so equal values in different
        // fields or endpoints produce different leaves.
        val material = "$SALT|$endpointId|$field|$value"
        // The first 16 hex characters keep 64 bits of the digest.
        return sha256Hex(material).take(HASH_HEX_LEN)
    }

    private fun sha256Hex(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // The mask turns the signed byte into 0..255. For example, byte -85 gives 0xAB, which
            // becomes "a" and "b".
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    private val HEX = "0123456789abcdef".toCharArray()
}
