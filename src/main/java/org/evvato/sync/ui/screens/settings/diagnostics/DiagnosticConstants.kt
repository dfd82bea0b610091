package org.evvato.sync.ui.screens.settings.diagnostics

/**
 * Shared building blocks for the diagnostic state machines: probe sizes,
 * timeouts, threshold-sweep bounds and vote counts.
 */
internal object DiagnosticConstants {

    /** Integrity technique: size of the single pull. */
    const val SINGLE_PULL_BYTES = 32_768L

    /** Freedom technique: total body size, pulled in legs. */
    const val SPLIT_TOTAL_BYTES = 57_344L
    /**
     * SPLIT_TOTAL_BYTES must equal SPLIT_LEG_COUNT times SPLIT_LEG_BYTES: 4 × 14,336 = 57,344.
     * Change all three together, or the legs no longer add up to the total body.
     */
    const val SPLIT_LEG_COUNT = 4
    /**
     * Each leg (14,336) stays under SINGLE_PULL_BYTES (32,768), while the split total (57,344)
     * exceeds it. So the split body is larger than the single pull, yet no single leg is.
     */
    const val SPLIT_LEG_BYTES = 14_336L

    /** Control probe size for the external control download. */
    const val CONTROL_PROBE_BYTES = 32_768L

    /** Wall-clock limit for the control download. */
    const val CONTROL_TIMEOUT_MS = 12_000L

    /** External origins used for the control download. */
    val CONTROL_HOSTS = System.getProperty("sync.diag.controlHosts")?.split(',') ?: listOf(
        "https://ash-speed.hetzner.com/100MB.bin",
        "http://cachefly.cachefly.net/100mb.test",
        "https://download.microsoft.com/download/2/0/E/20E90413-712F-438C-988E-FDAA79A8AC3D/dotnetfx35.exe",
    )

    /** Builder threshold sweep: probe-size floor. */
    const val THRESHOLD_MIN_BYTES = 4_096L

    /** Builder threshold sweep: probe-size ceiling. */
    const val THRESHOLD_MAX_BYTES = 262_144L

    /** Builder threshold sweep: search granularity. */
    const val THRESHOLD_RESOLUTION_BYTES = 4_096L

    /** Builder threshold sweep: maximum number of probes. */
    const val THRESHOLD_MAX_PROBES = 7

    /** Builder threshold sweep: per-probe wall clock. */
    const val THRESHOLD_PROBE_TIMEOUT_MS = 10_000L

    /** Majority vote: number of rounds. */
    const val VOTE_OF = 3

    /** Match count required before a vote is called. */
    const val VOTE_MAJORITY = 2
}
