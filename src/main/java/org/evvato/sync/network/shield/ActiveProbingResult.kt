/*
 * Serializable result holding a detected flag and an optional time_to_close_ms, which is null when
 * absent.
 */
package org.evvato.sync.network.shield

import kotlinx.serialization.Serializable

@Serializable
data class ActiveProbingResult(
    val detected: Boolean,
    val time_to_close_ms: Long? = null,
)
