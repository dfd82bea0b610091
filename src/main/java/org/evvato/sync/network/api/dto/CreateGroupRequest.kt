/*
 * Serializable request body holding a group name and a list of member strings.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable data class CreateGroupRequest(
    val name: String,
    val members: List<String>,
)
