/*
 * Holds decoded donation settings: absent fields give a null address and disabled.
 */
package org.evvato.sync.network.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DonationResponse(
    @SerialName("usdt_trc20") val usdtTrc20: String? = null,
    val enabled: Boolean = false,
)
