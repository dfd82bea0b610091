package org.evvato.sync.network

import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.native_.PhantomCore

/**
 * Bootstrap source for DoH endpoint IPs. Parses the bootstrap IP
 * CSV from [PhantomCore] and exposes a per-hostname lookup.
 *
 * The constructor takes the CSV provider lambda and an origin-IP
 * lambda; the injected constructor reads both from [PhantomCore].
 */
@Singleton
class DohEndpointBootstrap internal constructor(
    private val ipsCsvProvider: () -> String,
    private val originIpProvider: () -> String,
) {

    @Inject
    constructor() : this(
        ipsCsvProvider = { PhantomCore.dohBootstrapIpsCsv },
        originIpProvider = { PhantomCore.originServerIp },
    )

    /**
     * Pre-parsed IP list (trimmed, blanks dropped). Filtered into
     * per-hostname buckets on demand in [lookup].
     */
    private val allIps: List<String> by lazy {
        // The CSV is read and parsed once on first lookup; later changes in the provider are not
        // seen.
        ipsCsvProvider().split(',').map { it.trim() }.filter { it.isNotBlank() }
    }

    /** Origin server IP, read once. Blank values are skipped in [lookup]. */
    private val originIp: String by lazy {
        originIpProvider()
    }

    /**
     * Per-hostname IP filter. The match is on [String.startsWith]
     * against the provider prefixes: Cloudflare `104.16.` for
     * `cloudflare-dns.com`, Google `8.8.` for `dns.google` and
     * Mullvad `194.242.` for `dns.mullvad.net`.
     *
     * Returns the empty list for unknown hostnames.
     *
     * For the sync host the origin IP (when set) comes first, then
     * the fixed address, then the Cloudflare anycast IPs. For the
     * relay host the fixed address and anycast IPs come first and
     * the origin IP (when set) last.
     */
    fun lookup(hostname: String): List<String> = when (hostname) {
        "sync.host-a.example" -> buildList {
            // Origin IP first, then the fixed address and anycast fallback.
            originIp.takeIf { it.isNotBlank() }?.let { add(it) }
            // The fixed address is always included, even when the CSV yields no anycast IPs, so
            // this host's list is never empty.
            add("203.0.113.10")
            addAll(allIps.filter { it.startsWith("104.16.") })
        }
        "relay.host-a.example" -> buildList {
            // Fixed address and anycast first; origin IP is the last resort.
            add("203.0.113.10")
            // Same prefix filter as the cloudflare-dns.com bucket, so both hosts share the same
            // anycast set in CSV order.
            addAll(allIps.filter { it.startsWith("104.16.") })
            // The same address may appear twice if the origin IP equals the fixed address or one
            // of the anycast IPs; no deduplication is done.
            originIp.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        "cloudflare-dns.com" -> allIps.filter { it.startsWith("104.16.") }
        "dns.google"         -> allIps.filter { it.startsWith("8.8.") }
        "dns.mullvad.net"    -> allIps.filter { it.startsWith("194.242.") }
        else                 -> emptyList()
    }
}
