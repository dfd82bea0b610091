package org.evvato.sync.network.router

/**
 * The preference-ranked list of tunnel methods to try, plus a one-
 * line human-readable rationale for the ordering.
 */
data class RankedMethods(
    val ordered: List<TunnelMethod>,
    val rationale: String,
) {
    /**
     * True only for an empty ordered list; the rationale text is ignored.
     */
    val isEmpty: Boolean get() = ordered.isEmpty()

    companion object {
        /** A degenerate empty result — no bypass is needed. */
        val Empty: RankedMethods = RankedMethods(ordered = emptyList(), rationale = "no bypass needed (clean network)")
    }
}
