/*
 * Serializable pair of ByeDpiMethodResult lists, split into winners and losers.
 */
package org.evvato.sync.network.shield

import kotlinx.serialization.Serializable

@Serializable
data class ByeDpiDiscResult(
    val winners: List<ByeDpiMethodResult>,
    val losers: List<ByeDpiMethodResult>,
)
