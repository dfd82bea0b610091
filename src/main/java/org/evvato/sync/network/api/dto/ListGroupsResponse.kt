/*
 * Decodes a JSON object holding a groups list of GroupSummaryDto entries.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

/**
 * Groups has no default, so decoding fails when it is missing.
 */
@Serializable
data class ListGroupsResponse(
    val groups: List<GroupSummaryDto>,
)
