package org.evvato.sync.ui.screens.settings.diagnostics

import org.evvato.sync.network.router.FreezeOutcome

/**
 * The structured diagnostic payload shared by all techniques. Every field is
 * optional: a technique fills in what its branches produce.
 */
data class DiagnosticPayload(
    /** Techniques observed across the probed legs. */
    val techniques: Set<Technique> = emptySet(),
    /** Largest size still read in full before freezes began. */
    val bytesBeforeStall: Long? = null,
    /** Smallest probed size that froze. */
    val discoveredThresholdBytes: Long? = null,
    /** Outcome per transport leg. */
    val transports: Map<TransportLeg, FreezeOutcome> = emptyMap(),
    /** Comparison against the control download. */
    val controlComparison: ControlComparison? = null,
    /** Discrimination result. */
    val discrimination: FreezeDiscrimination? = null,
    /** The classified network context. */
    val networkSlot: String? = null,
    /** Multi-round vote: total rounds run on this network slot. */
    val repeatCount: Int? = null,
    /** Multi-round vote: best agreement observed. */
    val agreementCount: Int? = null,
) {
    /** Kind of interference a probe outcome indicates. */
    enum class Technique { FREEZE, RST_MIDSTREAM, ORIGIN_UNREACHABLE, DNS }

    /** The transport legs a diagnostic branch can execute. */
    enum class TransportLeg {
        /** Plain direct path. */
        DIRECT,

        /** Routed through the local ByeDPI proxy. */
        BYEDPI,

        /** External control download. */
        CONTROL,
    }
}
