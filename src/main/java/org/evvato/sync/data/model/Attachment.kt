/*
 * Defines four attachment variants that kotlinx.serialization encodes polymorphically, writing
 * each variant's @SerialName value as the class discriminator so that decoding rebuilds the
 * matching subclass.
 */
package org.evvato.sync.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the class is sealed, the serializer knows every subclass at compile time, so no
 * polymorphic module registration is needed.
 */
@Serializable
sealed class Attachment {

    /**
     * Fields that default to null may be missing from the input and still decode.
     */
    @Serializable
    @SerialName("image")
    data class Image(
        val mime: String,
        val name: String,
        val dataUri: String,
        val width: Int? = null,
        val height: Int? = null,
        val caption: String? = null,
    ) : Attachment()

    @Serializable
    @SerialName("document")
    data class Document(
        val mime: String,
        val name: String,
        val size: Long,
        val dataUri: String,
        val caption: String? = null,
    ) : Attachment()

    @Serializable
    @SerialName("geo")
    data class Geo(
        val lat: Double,
        val lng: Double,
    ) : Attachment()

    @Serializable
    @SerialName("voice")
    data class Voice(
        val mime: String,
        val duration: Int,
        val dataUri: String,
        val waveform: List<Float>? = null,
    ) : Attachment()
}
