/*
 * Translates a FreezeOutcome into the two views the diagnostics use, whether it signals
 * interference and which Technique it indicates.
 */
package org.evvato.sync.ui.screens.settings.diagnostics

import org.evvato.sync.network.router.FreezeOutcome

/**
 * Only Clean counts as clean; Frozen, Truncated and Failed all report interference.
 */
fun FreezeOutcome.isNotClean(): Boolean = when (this) {
    is FreezeOutcome.Clean -> false
    is FreezeOutcome.Frozen -> true
    is FreezeOutcome.Truncated -> true
    is FreezeOutcome.Failed -> true
}

/**
 * Returns null exactly when isNotClean is false, so Clean adds no Technique.
 */
fun FreezeOutcome.toTechnique(): DiagnosticPayload.Technique? = when (this) {
    is FreezeOutcome.Clean -> null
    is FreezeOutcome.Frozen -> DiagnosticPayload.Technique.FREEZE
    is FreezeOutcome.Truncated -> DiagnosticPayload.Technique.RST_MIDSTREAM
    is FreezeOutcome.Failed -> DiagnosticPayload.Technique.ORIGIN_UNREACHABLE
}
