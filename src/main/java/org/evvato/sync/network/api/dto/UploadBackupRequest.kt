/*
 * Single-field request body whose string property serializes under the key encrypted_data instead
 * of its Kotlin name.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadBackupRequest(
    @SerialName("encrypted_data")
    val encryptedData: String
)
