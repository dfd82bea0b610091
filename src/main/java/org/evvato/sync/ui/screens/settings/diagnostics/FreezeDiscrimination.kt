/*
 * Verdicts that FreezeClassifier.discriminate returns for single versus split runs.
 */
package org.evvato.sync.ui.screens.settings.diagnostics

enum class FreezeDiscrimination {
    PER_FLOW_5TUPLE_RESETS,
    PER_FLOW_PERSISTS,
    NO_FREEZE,
    INCONCLUSIVE,
}
