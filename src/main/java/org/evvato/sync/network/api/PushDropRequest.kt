package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

/** Request body carrying a drop payload. */
@Serializable
data class PushDropRequest(val payload: String)
