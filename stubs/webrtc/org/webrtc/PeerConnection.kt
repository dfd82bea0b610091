// Stand-in for WebRTC's PeerConnection (native library): offer/answer and ICE bookkeeping for real, no media.
package org.webrtc

import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Signalling-level peer connection. Offers and answers carry SDP text naming the tracks added;
 * descriptions are checked against the signalling state and recorded; local candidates are the
 * relay addresses of the TURN servers given; the connection reports CONNECTED once both
 * descriptions are set and a candidate went each way. Callbacks run on one signalling thread.
 */
class PeerConnection internal constructor(
    private val config: RTCConfiguration,
    private val observer: Observer,
) {
    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(url: String) = Builder(listOf(url))
        }
    }

    enum class IceTransportsType { ALL, RELAY }
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, CLOSED }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var iceTransportsType = IceTransportsType.ALL
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onConnectionChange(state: PeerConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<MediaStream>)
    }

    /** One m= section of a description as parsed: kind, mid, direction and the sending track. */
    private class Section(val kind: String, val mid: String, val direction: String, val msid: Pair<String, String>?)

    private val lock = Any()
    private val signalling: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "webrtc-signalling").apply { isDaemon = true }
    }
    private val random = SecureRandom()
    private val sessionId = random.nextLong() ushr 1
    private var sdpVersion = 0
    private val iceUfrag = token(4)
    private val icePwd = token(22)
    private val transceiverList = mutableListOf<RtpTransceiver>()
    private var signalingState = SignalingState.STABLE
    private var iceState = IceConnectionState.NEW
    private var gathered = false
    private val localCandidates = mutableListOf<IceCandidate>()
    private val remoteCandidates = mutableListOf<IceCandidate>()
    private var remoteSections = emptyList<Section>()
    @Volatile private var closed = false

    @Volatile var localDescription: SessionDescription? = null
        private set
    @Volatile var remoteDescription: SessionDescription? = null
        private set

    val senders: List<RtpSender> get() = synchronized(lock) { transceiverList.map { it.sender } }
    val transceivers: List<RtpTransceiver> get() = synchronized(lock) { transceiverList.toList() }

    /** Adds [track] to a transceiver of its kind the remote offer opened, else to a new one. */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender? = synchronized(lock) {
        if (closed) return null
        val free = transceiverList.firstOrNull {
            it.mediaType.kind == track.kind() && it.sender.track() == null && !it.isStopped
        }
        val transceiver = free ?: RtpTransceiver(MediaStreamTrack.MediaType.of(track.kind())).also { transceiverList += it }
        transceiver.sender.attach(track, streamIds)
        transceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
        transceiver.sender
    }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) = post {
        val sdp = synchronized(lock) {
            if (closed || signalingState == SignalingState.HAVE_REMOTE_OFFER) null
            else {
                var next = transceiverList.mapNotNull { it.mid?.toIntOrNull() }.maxOrNull()?.plus(1) ?: 0
                transceiverList.filter { it.mid == null }.forEach { it.mid = (next++).toString() }
                render(transceiverList.map { it to directionWord(it.direction) })
            }
        }
        if (sdp == null) sdpObserver.onCreateFailure("createOffer in state $signalingState")
        else sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) = post {
        val sdp = synchronized(lock) {
            if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) null
            else render(remoteSections.map { section ->
                val t = transceiverList.first { it.mid == section.mid }
                val send = t.sender.track() != null && section.direction in setOf("sendrecv", "recvonly")
                val recv = section.direction in setOf("sendrecv", "sendonly")
                t to when { send && recv -> "sendrecv"; send -> "sendonly"; recv -> "recvonly"; else -> "inactive" }
            })
        }
        if (sdp == null) sdpObserver.onCreateFailure("createAnswer without a remote offer (state $signalingState)")
        else sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = post {
        val error = synchronized(lock) {
            val next = when (sdp.type) {
                SessionDescription.Type.OFFER -> SignalingState.HAVE_LOCAL_OFFER.takeIf { signalingState == SignalingState.STABLE }
                SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signalingState == SignalingState.HAVE_REMOTE_OFFER }
            }
            when {
                closed -> "closed"
                next == null -> "local ${sdp.type} in state $signalingState"
                "a=ice-ufrag:$iceUfrag" !in sdp.description -> "not a description of this connection"
                else -> {
                    if (sdp.type == SessionDescription.Type.ANSWER) parse(sdp.description)?.forEach { s ->
                        transceiverList.firstOrNull { it.mid == s.mid }?.currentDirection = directionOf(s.direction)
                    }
                    localDescription = sdp
                    signalingState = next
                    null
                }
            }
        }
        if (error != null) { sdpObserver.onSetFailure(error); return@post }
        sdpObserver.onSetSuccess()
        observer.onSignalingChange(signalingState)
        gather()
        checkConnected()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = post {
        val added = mutableListOf<Pair<RtpReceiver, MediaStream>>()
        val error = synchronized(lock) {
            val sections = parse(sdp.description)
            val next = when (sdp.type) {
                SessionDescription.Type.OFFER -> SignalingState.HAVE_REMOTE_OFFER.takeIf { signalingState == SignalingState.STABLE }
                SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signalingState == SignalingState.HAVE_LOCAL_OFFER }
            }
            when {
                closed -> "closed"
                sections == null -> "malformed SDP"
                next == null -> "remote ${sdp.type} in state $signalingState"
                sdp.type == SessionDescription.Type.ANSWER &&
                    sections.map { it.mid } != transceiverList.mapNotNull { it.mid } -> "answer does not match the offer's m= sections"
                else -> {
                    sections.forEach { s ->
                        val t = transceiverList.firstOrNull { it.mid == s.mid }
                            ?: transceiverList.firstOrNull { it.mid == null && it.mediaType.kind == s.kind }?.also { it.mid = s.mid }
                            ?: RtpTransceiver(MediaStreamTrack.MediaType.of(s.kind)).also {
                                it.mid = s.mid
                                it.direction = RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                                transceiverList += it
                            }
                        if (sdp.type == SessionDescription.Type.ANSWER) t.currentDirection = directionOf(
                            when (s.direction) { "sendonly" -> "recvonly"; "recvonly" -> "sendonly"; else -> s.direction })
                        val msid = s.msid
                        if (msid != null && t.receiver.track() == null) {
                            t.receiver.track = if (s.kind == "video") VideoTrack(msid.second) else AudioTrack(msid.second)
                            added += t.receiver to MediaStream(msid.first)
                        }
                    }
                    remoteSections = sections
                    remoteDescription = sdp
                    signalingState = next
                    null
                }
            }
        }
        if (error != null) { sdpObserver.onSetFailure(error); return@post }
        sdpObserver.onSetSuccess()
        observer.onSignalingChange(signalingState)
        added.forEach { (receiver, stream) -> observer.onAddTrack(receiver, arrayOf(stream)) }
        checkConnected()
    }

    /** Records a remote candidate; false when there is no remote description or it names no section of it. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        synchronized(lock) {
            if (closed || remoteDescription == null) return false
            val known = remoteSections.any { it.mid == candidate.sdpMid } || candidate.sdpMLineIndex in remoteSections.indices
            if (!known || !candidate.sdp.startsWith("candidate:") || " typ " !in candidate.sdp) return false
            remoteCandidates += candidate
        }
        post { checkConnected() }
        return true
    }

    fun getStats(callback: RTCStatsCollectorCallback) = post {
        val now = System.nanoTime() / 1000
        val stats = synchronized(lock) {
            localCandidates.mapIndexed { i, c -> RTCStats(now, "local-candidate", "L$i", mapOf("candidate" to c.sdp)) } +
                remoteCandidates.mapIndexed { i, c -> RTCStats(now, "remote-candidate", "R$i", mapOf("candidate" to c.sdp)) }
        }
        callback.onStatsDelivered(RTCStatsReport(now, stats.associateBy { it.id }))
    }

    fun dispose() {
        synchronized(lock) {
            closed = true
            signalingState = SignalingState.CLOSED
            iceState = IceConnectionState.CLOSED
        }
        signalling.shutdownNow()
    }

    private fun post(block: () -> Unit) {
        if (!closed) runCatching { signalling.execute { if (!closed) block() } }
    }

    /** Relay candidates, one per turn:/turns: address of the ICE servers, gathered once. */
    private fun gather() {
        val candidates = synchronized(lock) {
            if (gathered) return
            gathered = true
            val mid = transceiverList.firstOrNull { it.mid != null }?.mid ?: return
            config.iceServers.flatMap { it.urls }.filter { it.startsWith("turn:") || it.startsWith("turns:") }
                .mapIndexed { i, url ->
                    val uri = URI(url.substringBefore(':') + "://" + url.substringAfter(':'))
                    val transport = Regex("transport=(\\w+)").find(url)?.groupValues?.get(1) ?: "udp"
                    val port = if (uri.port > 0) uri.port else if (url.startsWith("turns:")) 5349 else 3478
                    IceCandidate(mid, 0, "candidate:${i + 1} 1 $transport ${41885439 - i} ${uri.host} $port typ relay raddr 0.0.0.0 rport 0 ufrag $iceUfrag")
                }.also { localCandidates += it }
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        candidates.forEach { observer.onIceCandidate(it) }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    private fun checkConnected() {
        synchronized(lock) {
            if (closed || iceState != IceConnectionState.NEW || signalingState != SignalingState.STABLE ||
                localDescription == null || remoteDescription == null ||
                localCandidates.isEmpty() || remoteCandidates.isEmpty()
            ) return
            iceState = IceConnectionState.CONNECTED
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        observer.onConnectionChange(PeerConnectionState.CONNECTING)
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    private fun render(sections: List<Pair<RtpTransceiver, String>>): String {
        sdpVersion += 1
        val sb = StringBuilder()
        sb.append("v=0\r\no=- $sessionId $sdpVersion IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        sb.append("a=group:BUNDLE ${sections.joinToString(" ") { it.first.mid!! }}\r\n")
        for ((t, direction) in sections) {
            sb.append("m=${t.mediaType.kind} 9 UDP/TLS/RTP/SAVPF\r\nc=IN IP4 0.0.0.0\r\n")
            sb.append("a=ice-ufrag:$iceUfrag\r\na=ice-pwd:$icePwd\r\na=mid:${t.mid}\r\na=$direction\r\n")
            val track = t.sender.track()
            if (track != null && direction.startsWith("send")) {
                sb.append("a=msid:${t.sender.streamIds.firstOrNull() ?: "-"} ${track.id()}\r\n")
            }
        }
        return sb.toString()
    }

    /** The m= sections of [sdp], or null when it is not a session description with an ICE username. */
    private fun parse(sdp: String): List<Section>? {
        val lines = sdp.lines().map { it.trimEnd('\r') }.filter { it.isNotEmpty() }
        if (lines.firstOrNull() != "v=0" || lines.none { it.startsWith("a=ice-ufrag:") }) return null
        val sections = mutableListOf<Section>()
        var i = lines.indexOfFirst { it.startsWith("m=") }
        if (i < 0) return null
        while (i < lines.size) {
            val end = (i + 1 until lines.size).firstOrNull { lines[it].startsWith("m=") } ?: lines.size
            val body = lines.subList(i + 1, end)
            val kind = lines[i].removePrefix("m=").substringBefore(' ')
            val mid = body.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") ?: return null
            if (kind != "audio" && kind != "video") return null
            val direction = body.firstOrNull { it in setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive") }
                ?.removePrefix("a=") ?: "sendrecv"
            val msid = body.firstOrNull { it.startsWith("a=msid:") }?.removePrefix("a=msid:")?.split(' ')
                ?.takeIf { it.size == 2 }?.let { it[0] to it[1] }
            sections += Section(kind, mid, direction, msid)
            i = end
        }
        return sections
    }

    private fun directionWord(d: RtpTransceiver.RtpTransceiverDirection) = when (d) {
        RtpTransceiver.RtpTransceiverDirection.SEND_RECV -> "sendrecv"
        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY -> "sendonly"
        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY -> "recvonly"
        RtpTransceiver.RtpTransceiverDirection.INACTIVE -> "inactive"
    }

    private fun directionOf(word: String) = when (word) {
        "sendrecv" -> RtpTransceiver.RtpTransceiverDirection.SEND_RECV
        "sendonly" -> RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
        "recvonly" -> RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
        else -> RtpTransceiver.RtpTransceiverDirection.INACTIVE
    }

    private fun token(length: Int): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/"
        return String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })
    }
}
