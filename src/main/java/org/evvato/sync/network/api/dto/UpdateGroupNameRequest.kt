/*
 * Single-field serializable request body that carries a group name string.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateGroupNameRequest(val name: String)
