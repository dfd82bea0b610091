/*
 * Single-field request body whose avatarBase64 property serializes under the snake_case key
 * avatar_base64.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadGroupAvatarRequest(
    @SerialName("avatar_base64") val avatarBase64: String
)
