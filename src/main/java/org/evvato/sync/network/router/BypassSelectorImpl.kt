package org.evvato.sync.network.router

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Signature-driven ranking. Pure function of one [Signature] plus the
 * [catalog]. No randomness.
 *
 * Ranking rules (highest priority first):
 *  1. Clean [Signature] → empty list (direct egress).
 *  2. Probe-incomplete → REALITY_DIRECT, VLESS_WSS_CF, LOCAL_BYEDPI,
 *     DIRECT.
 *  3. Freeze-detected → LOCAL_BYEDPI, REALITY_DIRECT, VLESS_WSS_CF.
 *  4. DNS poisoned + IP filtered → VLESS_WSS_CF, REALITY_DIRECT.
 *  5. SNI inspected → REALITY_DIRECT, LOCAL_BYEDPI.
 *  6. JA3 detected → REALITY_DIRECT, VLESS_WSS_CF.
 *  7. Active probing → REALITY_DIRECT, VLESS_WSS_CF.
 *  8. DNS poisoned (alone) → LOCAL_BYEDPI, REALITY_DIRECT, VLESS_WSS_CF.
 *  9. IP filtered (alone) → VLESS_WSS_CF, LOCAL_BYEDPI.
 * 10. RST injection → LOCAL_BYEDPI, REALITY_DIRECT.
 * 11. Throttle → LOCAL_BYEDPI, REALITY_DIRECT, VLESS_WSS_CF.
 * 12. Default → LOCAL_BYEDPI, REALITY_DIRECT, VLESS_WSS_CF.
 *
 * The user's `lastGoodMethodId` is hoisted to the head of whichever
 * preference list applies; if it isn't among the ranked methods it's
 * silently dropped.
 */
@Singleton
class BypassSelectorImpl @Inject constructor() : BypassSelector {

    override fun select(
        signature: Signature,
        networkSlot: String,
        lastGoodMethodId: String?,
        catalog: List<TunnelMethod>,
    ): RankedMethods {
        // A clean signature returns before the catalog is read, so an empty catalog is never
        // reached on this path.
        if (signature.isClean) {
            // No DPI signal at all → direct egress, no bypass.
            Log.i(TAG, "select: signature clean → no bypass (slot=$networkSlot)")
            return RankedMethods.Empty
        }
        // The order of checks decides the result when several flags are set. For example,
        // sniInspected together with rstInjection yields REALITY_DIRECT, LOCAL_BYEDPI.
        val preference = transportPreference(signature)
        val rationale = describeRationale(signature, preference)

        // Materialise the ordered list. Within each transport tier we
        // pick *all* catalog methods of that transport.
        val ordered = preference.flatMap { transport ->
            catalog.filter { it.transport == transport }
        }

        // Hoist last-known-good to the head of the list (or — if the
        // user's previous winner is not among the ranked methods — drop it).
        val lastGood = lastGoodMethodId?.let { id -> ordered.firstOrNull { it.id == id } }
        // Evaluating first() here cannot throw, because a non-null lastGood was found in ordered,
        // so the list has at least one element.
        val withLastGoodFirst = if (lastGood != null && ordered.first().id != lastGood.id) {
            // Lift last-good to slot 0; rest follow in their original
            // preference order without duplicates.
            listOf(lastGood) + ordered.filterNot { it.id == lastGood.id }
        } else {
            // An empty catalog, or a catalog with no method for any preferred transport, yields an
            // empty list with a non-empty rationale.
            ordered
        }
        // De-dupe by id.
        val deduped = withLastGoodFirst.distinctBy { it.id }
        Log.i(
            TAG,
            "select: signature=$signature → ${deduped.size} methods; " +
                "rationale=$rationale; lastGood=$lastGoodMethodId",
        )
        return RankedMethods(ordered = deduped, rationale = rationale)
    }

    /** Mapping rules above. Returns the transport preference order. */
    private fun transportPreference(signature: Signature): List<Transport> {
        // 2) Probe-incomplete.
        if (signature.probeIncomplete) {
            // This is the only branch that includes DIRECT, so catalog methods with that transport
            // are ranked only when the probe did not finish.
            return listOf(
                Transport.REALITY_DIRECT,
                Transport.VLESS_WSS_CF,
                Transport.LOCAL_BYEDPI,
                Transport.DIRECT,
            )
        }
        // 3) Freeze-detected.
        if (signature.freezeDetected) {
            return listOf(Transport.LOCAL_BYEDPI, Transport.REALITY_DIRECT, Transport.VLESS_WSS_CF)
        }
        // 4) DNS poisoning + IP filter.
        if (signature.dnsPoisoned && signature.ipFiltered) {
            // Unlike rule 8, LOCAL_BYEDPI is absent here, so its methods are not ranked at all.
            return listOf(Transport.VLESS_WSS_CF, Transport.REALITY_DIRECT)
        }
        // 5) SNI inspection.
        if (signature.sniInspected) {
            return listOf(Transport.REALITY_DIRECT, Transport.LOCAL_BYEDPI)
        }
        // 6) JA3 fingerprinting.
        if (signature.ja3Detected) {
            return listOf(Transport.REALITY_DIRECT, Transport.VLESS_WSS_CF)
        }
        // 7) Active probing.
        if (signature.activeProbing) {
            return listOf(Transport.REALITY_DIRECT, Transport.VLESS_WSS_CF)
        }
        // 8) DNS poisoning alone.
        if (signature.dnsPoisoned) {
            return listOf(Transport.LOCAL_BYEDPI, Transport.REALITY_DIRECT, Transport.VLESS_WSS_CF)
        }
        // 9) IP filtering alone → CDN front.
        if (signature.ipFiltered) {
            return listOf(Transport.VLESS_WSS_CF, Transport.LOCAL_BYEDPI)
        }
        // 10) RST injection → fragmentation first.
        if (signature.rstInjection) {
            return listOf(Transport.LOCAL_BYEDPI, Transport.REALITY_DIRECT)
        }
        // 11) Throttle → fragmentation first.
        if (signature.throttled) {
            return listOf(Transport.LOCAL_BYEDPI, Transport.REALITY_DIRECT, Transport.VLESS_WSS_CF)
        }
        // 12) Catch-all.
        return listOf(Transport.LOCAL_BYEDPI, Transport.REALITY_DIRECT, Transport.VLESS_WSS_CF)
    }

    /** "+"-separated list of triggered flags + chosen preference. */
    private fun describeRationale(signature: Signature, preferred: List<Transport>): String {
        // Flags are listed in a fixed order that differs from the priority order in
        // transportPreference, so the first flag shown is not necessarily the one that chose the
        // preference.
        val flags = buildList {
            if (signature.dnsPoisoned) add("dns")
            if (signature.sniInspected) add("sni")
            if (signature.ipFiltered) add("ip")
            if (signature.throttled) add("throttle")
            if (signature.activeProbing) add("active")
            if (signature.rstInjection) add("rst")
            if (signature.ja3Detected) add("ja3")
            if (signature.freezeDetected) add("freeze")
            if (signature.probeIncomplete) add("probe-incomplete")
        }.joinToString("+")
        // Example output is "flags=dns+ip → VLESS_WSS_CF>REALITY_DIRECT".
        return "flags=$flags → ${preferred.joinToString(">") { it.name }}"
    }

    companion object {
        private const val TAG = "BypassSelector"
    }
}
