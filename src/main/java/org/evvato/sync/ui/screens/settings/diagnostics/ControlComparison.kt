package org.evvato.sync.ui.screens.settings.diagnostics

import org.evvato.sync.network.router.FreezeOutcome

/**
 * Combines a control race and our own freeze probe into one verdict.
 * Works only on the two outcomes, so the labeling needs no network.
 *
 * [Classification.GENERAL_TECHNIQUE] means the control freezes the same way as our origin;
 * [Classification.ONLY_OURS_AFFECTED] is the case that points to our config/transport.
 */
data class ControlComparison(
    val oursOutcome: FreezeOutcome,
    val controlOutcome: FreezeOutcome,
    val controlHost: String?,
) {
    enum class Classification { GENERAL_TECHNIQUE, ONLY_OURS_AFFECTED, CONTROL_ONLY, BOTH_CLEAN, NO_CONTROL }

    private val oursAffected = oursOutcome.isNotClean()
    private val controlAffected = controlOutcome.isNotClean()

    /**
     * The three branches after NO_CONTROL cover every pair of flags except both false, so else is
     * reached only when neither side is affected.
     */
    val classification = when {
        // NO_CONTROL is checked first, so a null host overrides both outcomes. raceControl returns
        // a null host exactly when every control came back Failed.
        controlHost == null -> Classification.NO_CONTROL
        oursAffected && controlAffected -> Classification.GENERAL_TECHNIQUE
        oursAffected && !controlAffected -> Classification.ONLY_OURS_AFFECTED
        !oursAffected && controlAffected -> Classification.CONTROL_ONLY
        else -> Classification.BOTH_CLEAN
    }

    /**
     * This when is exhaustive over the enum, so adding a Classification will not compile until it
     * has a label here.
     */
    fun describe(): String = when (classification) {
        Classification.GENERAL_TECHNIQUE ->
            "general technique (control too)"
        Classification.ONLY_OURS_AFFECTED ->
            "only our origin affected (suspect our config/transport first)"
        Classification.CONTROL_ONLY ->
            "control affected, ours clean"
        Classification.BOTH_CLEAN ->
            "both clean (ours + control)"
        Classification.NO_CONTROL ->
            "no control reachable (cannot disambiguate)"
    }
}
