package org.evvato.sync.network.tunnel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * L1 层 Payload：TCP / XHTTP（REALITY）
 *
 * data class 属性用 camelCase 是为了 Kotlin 风格，
 * JSON 线格式通过 @SerialName 保持 snake_case。
 */
@Serializable
data class L1TcpXhttp(
    val port: Int,
    val uuid: String,
    @SerialName("xhttp_path") val xhttpPath: String,
    @SerialName("xhttp_padding_range") val xhttpPaddingRange: String = "100-1000",
    @SerialName("reality_public_key") val realityPublicKey: String,
    @SerialName("reality_short_id") val realityShortId: String = "",
    @SerialName("spider_x") val spiderX: String = "/cdn-cgi/trace",
)
