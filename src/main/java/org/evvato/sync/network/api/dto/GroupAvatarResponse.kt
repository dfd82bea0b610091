/*
 * Holds a group avatar as base64 text plus its MIME type and update time; all fields are required.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupAvatarResponse(
    @SerialName("avatar_base64") val avatarBase64: String,
    @SerialName("mime_type") val mimeType: String,
    @SerialName("updated_at") val updatedAt: String,
)
