/*
 * Holds a current and total count paired with a method identifier.
 */
package org.evvato.sync.ui.components

data class TunnelSelectionProgress(
    val current: Int,
    val total: Int,
    val methodId: String
)
