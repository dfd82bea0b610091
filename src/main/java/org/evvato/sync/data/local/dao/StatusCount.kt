/*
 * Result row of countByStatus: one status name with its row count.
 */
package org.evvato.sync.data.local.dao

data class StatusCount(
    val status: String,
    val cnt: Int,
)
