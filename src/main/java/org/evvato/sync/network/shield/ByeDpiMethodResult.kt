/*
 * Serializable record of one method's test result: its id, latency in milliseconds, stage reached,
 * and success flag.
 */
package org.evvato.sync.network.shield

import kotlinx.serialization.Serializable

@Serializable
data class ByeDpiMethodResult(
    val id: String,
    val latency_ms: Long,
    val stage_reached: String,
    val succeeded: Boolean,
)
