package org.evvato.sync.network.telemetry.anon

import kotlinx.serialization.Serializable

/**
 * SigFlags — набор булевых флагов обнаруженных сигнатур.
 */
@Serializable
data class SigFlags(
    val dnsPoisoned: Boolean,
    val sniInspected: Boolean,
    val ipFiltered: Boolean,
    val throttled: Boolean,
    val activeProbing: Boolean,
    val rstInjection: Boolean,
    val ja3Detected: Boolean,
    val freezeDetected: Boolean,
    val probeIncomplete: Boolean,
    val isClean: Boolean
)
