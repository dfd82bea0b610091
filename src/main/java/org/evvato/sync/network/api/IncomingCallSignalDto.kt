package org.evvato.sync.network.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Сигнал звонка от сервера.
 */
@Serializable
data class IncomingCallSignalDto(
    val id: String,

    @SerialName("from")
    val senderId: String,

    val signal_type: CallSignalType,

    val data: String,

    val timestamp: Long,

    /** Видеозвонок или аудио; может отсутствовать. */
    val is_video: Boolean? = null
)
