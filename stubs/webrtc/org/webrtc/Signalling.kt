// Stand-in for WebRTC's signalling value types (native library): descriptions, candidates, RTP senders/receivers/transceivers, stats.
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory = mutableListOf<KeyValuePair>()
}

class MediaStream(val id: String)

class DataChannel

class RtpParameters internal constructor(val encodings: List<Encoding>) {
    enum class DegradationPreference { MAINTAIN_FRAMERATE }

    class Encoding {
        var minBitrateBps: Int? = null
        var maxBitrateBps: Int? = null
        var maxFramerate: Int? = null
    }

    var degradationPreference: DegradationPreference? = null
}

class RtpSender internal constructor() {
    private var track: MediaStreamTrack? = null
    internal var streamIds = emptyList<String>()
        private set

    /** Read and written as a whole, as the encoder would take it; there is no encoder here. */
    var parameters = RtpParameters(listOf(RtpParameters.Encoding()))

    fun track(): MediaStreamTrack? = track

    internal fun attach(track: MediaStreamTrack, streamIds: List<String>) {
        this.track = track
        this.streamIds = streamIds
    }
}

class RtpReceiver internal constructor() {
    internal var track: MediaStreamTrack? = null

    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(val mediaType: MediaStreamTrack.MediaType) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    val sender = RtpSender()
    val receiver = RtpReceiver()
    var mid: String? = null
        internal set
    var direction = RtpTransceiverDirection.SEND_RECV
        internal set
    var currentDirection: RtpTransceiverDirection? = null
        internal set
    val isStopped: Boolean get() = false
    private var codecPreferences = emptyList<RtpCapabilities.CodecCapability>()

    fun setCodecPreferences(codecs: List<RtpCapabilities.CodecCapability>) {
        codecPreferences = codecs
    }
}

class RtpCapabilities internal constructor(val codecs: List<CodecCapability>) {
    class CodecCapability internal constructor(val mimeType: String)
}

class RTCStats internal constructor(val timestampUs: Long, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport internal constructor(val timestampUs: Long, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
