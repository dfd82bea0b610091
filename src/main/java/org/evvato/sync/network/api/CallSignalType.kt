/*
 * With kotlinx serialization, each constant is written and read as the lowercase string in its
 * SerialName, such as call_offer for CALL_OFFER, rather than as its Kotlin name.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Signal types used for call signaling. */
@Serializable
enum class CallSignalType {
    @SerialName("call_offer")
    CALL_OFFER,
    @SerialName("call_answer")
    CALL_ANSWER,
    @SerialName("call_hangup")
    CALL_HANGUP,
    @SerialName("call_ice")
    CALL_ICE,
    @SerialName("call_camera")
    CALL_CAMERA,
}
