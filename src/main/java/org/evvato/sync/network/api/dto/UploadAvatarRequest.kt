/*
 * Request body with one string property, serialized under the key avatar_base64 exactly as
 * declared.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class UploadAvatarRequest(val avatar_base64: String)
