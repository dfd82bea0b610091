/*
 * Deserialized fetch result holding a list of DropMessage entries.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

/**
 * A missing messages field decodes as an empty list.
 */
@Serializable
data class FetchDropsResponse(
    val messages: List<DropMessage> = emptyList()
)
