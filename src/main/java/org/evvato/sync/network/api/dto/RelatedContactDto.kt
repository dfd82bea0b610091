/*
 * Decoded related contact; is_deleted defaults to false when absent from JSON.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RelatedContactDto(
    val id: String,
    val nickname: String,
    val is_deleted: Boolean = false,
)
