/*
 * Serializable wrapper for a JSON object whose contacts field holds RelatedContactDto entries.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RelatedContactsResponse(
    val contacts: List<RelatedContactDto>,
)
