package org.evvato.sync.network.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String,
)
