/*
 * Builds the catalog of tunnel methods as TunnelMethod values, returned either as the flat byedpi
 * list from generate() or as six tier lists from tiers(). Every endpoint-based method is built by
 * method(), which derives a deterministic id from transport, host, port, SNI, fingerprint, ALPN,
 * padding and DNS resolver; tiers 3 and 5 then append an IP suffix and set connectIp. Byedpi
 * methods come from byeDpi() and carry only CLI arguments plus placeholder network fields. Nothing
 * is cached: each call to generate(), tiers() or findById rebuilds every list it reads.
 */
package org.evvato.sync.network.router

/**
 * Catalog of tunnel methods, grouped into tiers (0-5).
 *
 *  tiers()[0] = Direct
 *  tiers()[1] = (reserved, empty)
 *  tiers()[2] = Byedpi split/disorder methods listed in T2_BYEDPI_IDS
 *  tiers()[3] = IP pinning: Reality servers x fingerprints + unpinned Chrome fallback
 *  tiers()[4] = Remaining byedpi methods
 *  tiers()[5] = CDN WSS race: Cloudflare IPs x donor SNIs x ports
 *
 * `generate()` returns the byedpi zone.
 */
object MethodCatalog {

    /**
     * The two Reality endpoints carry an ip, which only tier 3 reads for pinning. The CDN
     * endpoints have cdnHost equal to defaultSni and no ip, so method() builds their host slug
     * from the CDN host, while Reality ids use the lowercased backend name instead.
     */
    private val ENDPOINTS = listOf(
        Endpoint(BackendId.NL_1, Transport.REALITY_DIRECT, null, "www.cloudflare.com", ip = "203.0.113.10"),
        Endpoint(BackendId.SE_1, Transport.REALITY_DIRECT, null, "www.yandex.com", ip = "203.0.113.20"),
        Endpoint(BackendId.NL_1, Transport.VLESS_WSS_CF, "relay.alpha-node.example", "relay.alpha-node.example"),
        Endpoint(BackendId.NL_1, Transport.VLESS_WSS_CF, "tn.beta-node.example", "tn.beta-node.example"),
        Endpoint(BackendId.NL_1, Transport.VLESS_WSS_CF, "tn.gamma-node.example", "tn.gamma-node.example"),
        Endpoint(BackendId.NL_1, Transport.VLESS_WSS_CF, "tn.delta-node.example", "tn.delta-node.example"),
    )

    /**
     * simpleZone crosses every endpoint with these three fingerprints, so the six endpoints yield
     * 18 methods.
     */
    private val SIMPLE_FINGERPRINTS = listOf(Fingerprint.CHROME, Fingerprint.FIREFOX, Fingerprint.IOS)

    private val MEDIUM_ALT_SNIS = listOf(
        "www.cloudflare.com",
        "www.microsoft.com",
        "www.bing.com",
        "www.whatsapp.com",
    )
    /**
     * The plain ["h2"] entry is the baseline and is skipped in mediumZone, leaving two ALPN
     * variants per endpoint.
     */
    private val MEDIUM_ALPNS = listOf(
        listOf("h2"),
        listOf("http/1.1"),
        listOf("h2", "http/1.1"),
    )
    /**
     * SYSTEM is skipped in mediumZone, so each endpoint gets one DOH_CF and one DOH_GOOGLE method.
     */
    private val MEDIUM_DOH = listOf(DnsResolver.SYSTEM, DnsResolver.DOH_CF, DnsResolver.DOH_GOOGLE)

    /**
     * These ports are applied only to VLESS_WSS_CF endpoints in complexZone, and the port becomes
     * part of each method id.
     */
    private val COMPLEX_PORTS = listOf(8443, 2053, 2083, 2087, 2096)
    private val COMPLEX_FINGERPRINTS = listOf(Fingerprint.SAFARI, Fingerprint.EDGE, Fingerprint.RANDOMIZED)
    private val COMPLEX_EXOTIC_SNIS = listOf("aparat.com", "www.trt.net.tr")

    const val BYEDPI_ONLY = true

    /**
     * Returns a freshly built byedpi list. These copies keep TunnelMethod's default tier, unlike
     * the tier 2 and tier 4 copies that tiers() produces from the same ids.
     */
    fun generate(): List<TunnelMethod> = buildList {
        addAll(byeDpiZone())
    }

    /**
     * A null cdnHost makes method() fall back to the backend name for the host slug. The ip field
     * is read only when building tier 3.
     */
    private data class Endpoint(
        val backend: BackendId,
        val transport: Transport,
        val cdnHost: String?,
        val defaultSni: String,
        val ip: String? = null,
    )

    /** IDs that belong to Tier 2 (byedpi split/disorder only). */
    private val T2_BYEDPI_IDS = setOf(
        "byedpi_split_1", "byedpi_split_2", "byedpi_split_3",
        "byedpi_disorder_1", "byedpi_disorder_3",
    )

    // T5 donor SNIs; the first one is the primary donor.
    private val T5_DONOR_SNIS = listOf(
        "relay.alpha-node.example",
        "tn.beta-node.example",
        "tn.gamma-node.example",
        "tn.delta-node.example",
    )

    /**
     * Index 0 is the primary IP. It is reused for every tier 5 SNI and port variation, while index
     * 1 appears only once, with the primary donor on 443.
     */
    private val T5_CF_IPS = listOf("172.67.223.74", "104.21.86.175")
    /**
     * tiers() uses 443 literally, and drop(1).take(3) yields only 80, 2052 and 2053 from this
     * list.
     */
    private val T5_CF_PORTS = listOf(443, 80, 2052, 2053, 2082, 2083, 2086)

    /**
     * Tiered method list for progressive escalation:
     * direct → (reserved) → byedpi split/disorder → IP-pinned Reality →
     * remaining byedpi → CDN WSS race.
     */
    fun tiers(): List<List<TunnelMethod>> {
        /**
         * Built once and partitioned by membership in T2_BYEDPI_IDS. As a result, each byedpi
         * method lands in exactly one of tier 2 or tier 4, never both.
         */
        val byedpiAll = byeDpiZone()

        // T2: byedpi fragmentation methods listed in T2_BYEDPI_IDS.
        val t2 = byedpiAll.filter { it.id in T2_BYEDPI_IDS }.map { it.copy(tier = 2) }.sortedBy { it.id }

        // T3: IP-pinned Reality — each fingerprint dialed against the Reality
        // server's IP with its default SNI.
        val realityEps = ENDPOINTS.filter { it.transport == Transport.REALITY_DIRECT }
        /**
         * This set differs from SIMPLE_FINGERPRINTS: two Reality endpoints times five fingerprints
         * gives 10 pinned methods.
         */
        val fingerprints = listOf(
            Fingerprint.CHROME, Fingerprint.FIREFOX, Fingerprint.SAFARI,
            Fingerprint.EDGE, Fingerprint.RANDOMIZED
        )
        val t3PinnedMethods = buildList {
            for (ep in realityEps) {
                // Endpoints without an ip are skipped. Both Reality entries in ENDPOINTS have one,
                // so none are skipped here.
                val ip = ep.ip ?: continue
                for (fp in fingerprints) {
                    val base = method(
                        ep = ep,
                        fp = fp,
                        sni = ep.defaultSni,
                        alpn = listOf("h2"),
                        port = 443,
                        padding = null,
                        dns = DnsResolver.DOH_CF,
                        zone = MethodZone.SIMPLE,
                    )
                    // The suffix keeps a pinned id distinct from the unpinned fallback with
                    // identical parameters. For example, NL_1 with Chrome gives
                    // reality_nl_1_443_www-cloudflare-com_chrome_h2_no-pad_doh_cf_ip203-0-113-10.
                    add(base.copy(
                        id = base.id + "_ip" + ip.replace('.', '-'),
                        connectIp = ip,
                        tier = 3,
                    ))
                }
            }
        }.sortedBy { it.id }
        // Fallbacks without IP pin: original Reality + Chrome on 443.
        val t3Fallback = realityEps.map { ep ->
            method(ep, Fingerprint.CHROME, ep.defaultSni, listOf("h2"), 443, null,
                DnsResolver.DOH_CF, MethodZone.SIMPLE).copy(tier = 3)
        }.sortedBy { it.id }
        /**
         * Pinned methods come first, then the two unpinned Chrome fallbacks, for 12 methods in
         * total. Each fallback shares every parameter with a pinned Chrome entry except connectIp
         * and the id suffix.
         */
        val t3 = t3PinnedMethods + t3Fallback

        // T4: the byedpi methods not already in T2.
        val t4 = byedpiAll.filter { it.id !in T2_BYEDPI_IDS }.map { it.copy(tier = 4) }.sortedBy { it.id }

        // T5: CDN WSS race — CF IP × donor SNI × port matrix.
        // Order: IP variation first, then SNI variation, then port variation.
        val t5Combos = buildList {
            // IP variation with top donor SNI + 443
            for (ip in T5_CF_IPS) {
                // Two combos here, one per IP, both using the primary donor on 443.
                add(Triple(ip, T5_DONOR_SNIS[0], 443))
            }
            // SNI variation with primary IP + 443
            for (sni in T5_DONOR_SNIS.drop(1)) {
                // Three combos here, one for each non-primary donor SNI on the primary IP.
                add(Triple(T5_CF_IPS[0], sni, 443))
            }
            // Port variation with primary IP + top donor SNI (non-standard ports)
            for (port in T5_CF_PORTS.drop(1).take(3)) {
                // Three combos here on ports 80, 2052 and 2053, giving 2 + 3 + 3 = 8 tier 5
                // methods in all.
                add(Triple(T5_CF_IPS[0], T5_DONOR_SNIS[0], port))
            }
        }
        val t5 = t5Combos.map { (ip, sni, port) ->
            val ep = Endpoint(BackendId.NL_1, Transport.VLESS_WSS_CF, sni, sni)
            val base = method(
                ep = ep,
                fp = Fingerprint.CHROME,
                sni = sni,
                alpn = listOf("h2"),
                port = port,
                padding = null,
                dns = DnsResolver.SYSTEM,
                zone = MethodZone.COMPLEX,
            )
            // For example, the first combo becomes
            // wss_relay-alpha-node-example_443_relay-alpha-node-example_chrome_h2_no-pad_system_ip172-67-223-74.
            base.copy(id = base.id + "_ip" + ip.replace('.', '-'), connectIp = ip, tier = 5)
        }

        /**
         * The outer list index equals the tier number. Index 1 is an empty list, so anything
         * iterating tiers must tolerate a tier with no methods.
         */
        return listOf(
            listOf(TunnelMethod.DIRECT), // T0
            emptyList(),                  // T1 reserved
            t2,
            t3,
            t4,
            t5,
        )
    }

    /**
     * Look up a method by its canonical id — across generate() and all tiers.
     */
    fun findById(id: String): TunnelMethod? =
        (generate() + tiers().flatten()).firstOrNull { it.id == id }

    /**
     * Each endpoint is paired with each simple fingerprint on 443 with h2 and system DNS. The
     * result is sorted by id so its order is stable.
     */
    private fun simpleZone(): List<TunnelMethod> = buildList {
        for (ep in ENDPOINTS) {
            for (fp in SIMPLE_FINGERPRINTS) {
                add(method(ep, fp, ep.defaultSni, listOf("h2"), 443, null, DnsResolver.SYSTEM, MethodZone.SIMPLE))
            }
        }
    }.sortedBy { it.id }

    /**
     * Each of the three loops changes exactly one parameter from the simple baseline (SNI, ALPN or
     * resolver) and keeps Chrome on 443.
     */
    private fun mediumZone(): List<TunnelMethod> = buildList {
        // SNI swap on Reality hosts (both Reality servers).
        val realityEps = ENDPOINTS.filter { it.transport == Transport.REALITY_DIRECT }
        for (ep in realityEps) {
            for (altSni in MEDIUM_ALT_SNIS) {
                if (altSni == ep.defaultSni) continue
                add(method(ep, Fingerprint.CHROME, altSni, listOf("h2"), 443, null, DnsResolver.SYSTEM, MethodZone.MEDIUM))
            }
        }
        // ALPN variations.
        for (ep in ENDPOINTS) {
            for (alpn in MEDIUM_ALPNS) {
                // This is structural list equality, so only the single-element ["h2"] list is
                // skipped, not ["h2", "http/1.1"].
                if (alpn == listOf("h2")) continue
                add(method(ep, Fingerprint.CHROME, ep.defaultSni, alpn, 443, null, DnsResolver.SYSTEM, MethodZone.MEDIUM))
            }
        }
        // Non-system DNS resolvers.
        for (ep in ENDPOINTS) {
            for (dns in MEDIUM_DOH) {
                if (dns == DnsResolver.SYSTEM) continue
                add(method(ep, Fingerprint.CHROME, ep.defaultSni, listOf("h2"), 443, null, dns, MethodZone.MEDIUM))
            }
        }
    }.sortedBy { it.id }

    /**
     * Yields 20 port methods (4 CDN hosts × 5 ports), 18 fingerprint methods, 4 exotic-SNI
     * methods, 6 Quad9 methods and 80 Firefox/iOS combinations, 128 in total.
     */
    private fun complexZone(): List<TunnelMethod> = buildList {
        // Exotic ports on CDN host (non-Reality).
        val cfHosts = ENDPOINTS.filter { it.transport == Transport.VLESS_WSS_CF }
        for (ep in cfHosts) {
            for (port in COMPLEX_PORTS) {
                add(method(ep, Fingerprint.CHROME, ep.defaultSni, listOf("h2"), port, null, DnsResolver.SYSTEM, MethodZone.COMPLEX))
            }
        }
        // Exotic fingerprints.
        for (ep in ENDPOINTS) {
            for (fp in COMPLEX_FINGERPRINTS) {
                add(method(ep, fp, ep.defaultSni, listOf("h2"), 443, null, DnsResolver.SYSTEM, MethodZone.COMPLEX))
            }
        }
        // SNI swap onto exotic SNIs on Reality.
        val realityEps = ENDPOINTS.filter { it.transport == Transport.REALITY_DIRECT }
        for (ep in realityEps) {
            for (sni in COMPLEX_EXOTIC_SNIS) {
                add(method(ep, Fingerprint.CHROME, sni, listOf("h2"), 443, null, DnsResolver.SYSTEM, MethodZone.COMPLEX))
            }
        }
        // DoH toggle broad (Quad9).
        for (ep in ENDPOINTS) {
            add(method(ep, Fingerprint.CHROME, ep.defaultSni, listOf("h2"), 443, null, DnsResolver.DOH_QUAD9, MethodZone.COMPLEX))
        }
        // Firefox/iOS fingerprints with http/1.1 ALPNs on exotic CDN ports.
        for (ep in cfHosts) {
            for (port in COMPLEX_PORTS) {
                for (fp in listOf(Fingerprint.FIREFOX, Fingerprint.IOS)) {
                    // Four CDN hosts × five ports × two fingerprints × two ALPN lists produce 80
                    // methods, all with distinct ids because each varied value is part of the id.
                    for (alpn in listOf(listOf("http/1.1"), listOf("h2", "http/1.1"))) {
                        add(method(ep, fp, ep.defaultSni, alpn, port, null, DnsResolver.SYSTEM, MethodZone.COMPLEX))
                    }
                }
            }
        }
    }.sortedBy { it.id }

    /**
     * Byedpi zone methods (no endpoints — they only carry ByeDPI CLI args
     * for fragmenting outgoing traffic).
     */
    private fun byeDpiZone(): List<TunnelMethod> {
        // TunnelMethod requires a backend, so every byedpi entry is given NL_1 as filler.
        val noOpBackend = BackendId.NL_1
        return listOf(
            // split N
            byeDpi(noOpBackend, "split_1", listOf("--split", "1")),
            byeDpi(noOpBackend, "split_2", listOf("--split", "2")),
            byeDpi(noOpBackend, "split_3", listOf("--split", "3")),
            byeDpi(noOpBackend, "split_5", listOf("--split", "5")),
            byeDpi(noOpBackend, "split_8", listOf("--split", "8")),
            // disorder N
            byeDpi(noOpBackend, "disorder_1", listOf("--disorder", "1")),
            byeDpi(noOpBackend, "disorder_3", listOf("--disorder", "3")),
            byeDpi(noOpBackend, "disorder_5", listOf("--disorder", "5")),
            byeDpi(noOpBackend, "disorder_8", listOf("--disorder", "8")),
            // fake with TTL
            byeDpi(noOpBackend, "fake_1_ttl5", listOf("--fake", "1", "--ttl", "5")),
            byeDpi(noOpBackend, "fake_3_ttl4", listOf("--fake", "3", "--ttl", "4")),
            byeDpi(noOpBackend, "fake_3_ttl6", listOf("--fake", "3", "--ttl", "6")),
            byeDpi(noOpBackend, "fake_5_ttl5", listOf("--fake", "5", "--ttl", "5")),
            byeDpi(noOpBackend, "fake_5_ttl8", listOf("--fake", "5", "--ttl", "8")),
            // oob N
            byeDpi(noOpBackend, "oob_1", listOf("--oob", "1")),
            byeDpi(noOpBackend, "oob_3", listOf("--oob", "3")),
            byeDpi(noOpBackend, "oob_5", listOf("--oob", "5")),
            // disoob N
            byeDpi(noOpBackend, "disoob_1", listOf("--disoob", "1")),
            byeDpi(noOpBackend, "disoob_3", listOf("--disoob", "3")),
            byeDpi(noOpBackend, "disoob_5", listOf("--disoob", "5")),
            // auto
            byeDpi(noOpBackend, "auto", listOf("--auto", "t,r,s")),
            // split/disorder + auto combos
            byeDpi(noOpBackend, "split2_auto", listOf("--split", "2", "--auto", "t,r,s")),
            byeDpi(noOpBackend, "split3_auto", listOf("--split", "3", "--auto", "t,r,s")),
            byeDpi(noOpBackend, "disorder2_auto", listOf("--disorder", "2", "--auto", "t,r,s")),
            // composed fragmentation + fake/OOB payloads
            byeDpi(noOpBackend, "split5_disorder3", listOf("--split", "5", "--disorder", "3")),
            byeDpi(noOpBackend, "split1_disorder5", listOf("--split", "1", "--disorder", "5")),
            byeDpi(noOpBackend, "split1_oob3", listOf("--split", "1", "--oob", "3")),
            byeDpi(noOpBackend, "split3_fake5_ttl5", listOf("--split", "3", "--fake", "5", "--ttl", "5")),
            byeDpi(noOpBackend, "split3_disoob5", listOf("--split", "3", "--disoob", "5")),
            byeDpi(noOpBackend, "disorder3_oob1", listOf("--disorder", "3", "--oob", "1")),
            byeDpi(noOpBackend, "disorder5_fake3_ttl5", listOf("--disorder", "5", "--fake", "3", "--ttl", "5")),
            byeDpi(noOpBackend, "fake5_ttl5_oob1", listOf("--fake", "5", "--ttl", "5", "--oob", "1")),
            // TLS record splitting.
            byeDpi(noOpBackend, "tlsrec_1", listOf("--tlsrec", "1")),
            byeDpi(noOpBackend, "tlsrec_sni", listOf("--tlsrec", "1+s")),
            byeDpi(noOpBackend, "split1_tlsrec1", listOf("--split", "1", "--tlsrec", "1")),
            byeDpi(noOpBackend, "split1_tlsrecsni", listOf("--split", "1", "--tlsrec", "1+s")),
        )
    }

    /**
     * Prefixes the id with byedpi_, which is the form T2_BYEDPI_IDS matches: split_1 becomes
     * byedpi_split_1. The SNI is empty, the ALPN list is empty, and the port is 0, because only
     * byeDpiArgs carries meaning here.
     */
    private fun byeDpi(noOpBackend: BackendId, id: String, args: List<String>) = TunnelMethod(
        id = "byedpi_$id",
        zone = MethodZone.SIMPLE,
        transport = Transport.LOCAL_BYEDPI,
        backend = noOpBackend,
        cdnHost = null,
        sni = "", // not used by byedpi methods
        fingerprint = Fingerprint.CHROME,
        alpn = emptyList(),
        port = 0,
        padding = null,
        dnsResolver = DnsResolver.SYSTEM,
        byeDpiArgs = args,
    )

    private fun method(
        ep: Endpoint,
        fp: Fingerprint,
        sni: String,
        alpn: List<String>,
        port: Int,
        padding: String?,
        dns: DnsResolver,
        zone: MethodZone,
    ): TunnelMethod {
        // Because the when is exhaustive, a DIRECT endpoint throws IllegalStateException. No
        // endpoint in ENDPOINTS or tier 5 uses DIRECT.
        val transportSlug = when (ep.transport) {
            Transport.REALITY_DIRECT -> "reality"
            Transport.VLESS_WSS_CF -> "wss"
            Transport.LOCAL_BYEDPI -> "byedpi"
            Transport.DIRECT -> error("method() helper not applicable to Transport.DIRECT")
        }
        // Dots become dashes so host names fit into the underscore-joined id. For example,
        // tn.beta-node.example becomes tn-beta-node-example.
        val hostSlug = (ep.cdnHost ?: ep.backend.name.lowercase()).replace('.', '-')
        val sniSlug = sni.replace('.', '-')
        // An empty list becomes no-alpn. Multiple protocols are joined with a plus, so ["h2",
        // "http/1.1"] becomes h2+http/1.1.
        val alpnSlug = alpn.ifEmpty { listOf("no-alpn") }.joinToString("+")
        // A null padding becomes no-pad, and dashes in a non-null value become the letter t.
        val padSlug = padding?.replace('-', 't') ?: "no-pad"
        // Every parameter the zones vary feeds this id, so different combinations get different
        // ids. The sortedBy calls order methods lexically by it.
        val id = "${transportSlug}_${hostSlug}_${port}_${sniSlug}_${fp.name.lowercase()}_${alpnSlug}_${padSlug}_${dns.name.lowercase()}"
        return TunnelMethod(
            id = id,
            zone = zone,
            transport = ep.transport,
            backend = ep.backend,
            cdnHost = ep.cdnHost,
            sni = sni,
            fingerprint = fp,
            alpn = alpn,
            port = port,
            padding = padding,
            dnsResolver = dns,
        )
    }
}
