package org.evvato.sync.call

import android.content.Context
import android.media.AudioAttributes
import android.util.Log
import androidx.core.content.ContextCompat
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import org.evvato.sync.BuildConfig
import org.evvato.sync.call.CallManager.CallState
import org.evvato.sync.call.CallManager.VideoQuality
import org.evvato.sync.core.resilientScope
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.telemetry.NetworkObserver
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Owns the live WebRTC state for the current call: PeerConnectionFactory, the
 * PeerConnection itself, local/remote media tracks, the camera capturer, ICE
 * candidate batching, and adaptive video-quality polling.
 *
 * Call flow state (offer/answer/state machine) stays in [CallManager], which
 * delegates to this controller.
 *
 *  - [creationEpoch] — prevents a PeerConnection that was being built when
 *    `cleanup()` raced ahead of it from being assigned over the next call.
 */
@Singleton
class CallSessionController @Inject constructor(
    @ApplicationContext private val appContext: Context,
    /** Resolved lazily; the pipeline is only needed at send time. */
    private val messagePipeline: Lazy<MessagePipeline>,
    private val networkObserver: NetworkObserver,
) {
    companion object {
        private const val TAG = "CallSessionController"
        /** Delay before outgoing ICE candidates are flushed in one batch. */
        const val ICE_BATCH_DELAY_MS = 300L
        private const val VIDEO_TRACK_ID = "phantom-video-0"
        private const val VIDEO_CAPTURE_WIDTH = 640
        private const val VIDEO_CAPTURE_HEIGHT = 480
        private const val VIDEO_CAPTURE_FPS = 30
        private const val CAPTURE_THREAD_NAME = "PhantomCaptureThread"
    }

    internal val scope = resilientScope(Dispatchers.IO, "CallSessionController")

    // ── StateFlows ──────────────────────────────────────────────────────
    private val _callInfo = MutableStateFlow(CallManager.CallInfo())
    val callInfo: StateFlow<CallManager.CallInfo> = _callInfo.asStateFlow()

    /** Replaces the whole call info. */
    fun updateCallInfo(info: CallManager.CallInfo) {
        _callInfo.value = info
    }

    // ── WebRTC ──────────────────────────────────────────────────────────
    private var peerConnectionFactory: PeerConnectionFactory? = null

    // EglBase is an instance field, created on demand in ensureEglBase() and
    // freed in release(); per-call cleanup() keeps it alive.
    private var eglBase: EglBase? = null

    /**
     * Monotonically bumped in [cleanup]. A PeerConnection being built in
     * createPeerConnection() captures the epoch at start and refuses to
     * assign itself over a newer call's PC if cleanup() won the race.
     */
    @Volatile
    private var creationEpoch: Int = 0

    var peerConnection: PeerConnection? = null
        private set

    private var localAudioTrack: AudioTrack? = null
    private var localAudioSource: AudioSource? = null

    // ── Audio routing ───────────────────────────────────────────────────
    var callAudioManager: CallAudioManager? = null
        private set

    // ── Video appendages ────────────────────────────────────────────────
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var localVideoTrack: VideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null

    // ── ICE candidate batching ──────────────────────────────────────────
    var iceBatchJob: Job? = null
    var contactRepository: org.evvato.sync.data.repository.ContactRepository? = null

    /**
     * Outgoing ICE candidates batched during the 300ms window before the next
     * flush. Surfaces an internal API so the batching loop can drain it.
     */
    val outgoingIceCandidates = mutableListOf<IceCandidate>()

    /** Staging buffer for inbound ICE candidates before PC or remoteDescription exists. */
    val incomingIceCandidates = mutableListOf<IceCandidate>()

    /** Buffered offline ICE blobs; cleared in [cleanup]. */
    private val iceOfflineBuffer = mutableListOf<String>()
    private var iceOfflineBufferDeadline = 0L

    /** Window for accepting offline-buffered ICE (10s). */
    private val ICE_BUFFER_WINDOW_MS = 10_000L

    /**
     * Quality last applied via [setVideoQuality]; the stats poll steps
     * up or down from this value.
     */
    private var currentVideoQuality: CallManager.VideoQuality =
        CallManager.VideoQuality.MEDIUM

    private val _localVideoTrackFlow = MutableStateFlow<VideoTrack?>(null)
    val localVideoTrackFlow: StateFlow<VideoTrack?> = _localVideoTrackFlow.asStateFlow()

    private val _remoteVideoTrackFlow = MutableStateFlow<VideoTrack?>(null)
    val remoteVideoTrackFlow: StateFlow<VideoTrack?> = _remoteVideoTrackFlow.asStateFlow()

    private val _eglBaseContextFlow = MutableStateFlow<EglBase.Context?>(null)
    val eglBaseContextFlow: StateFlow<EglBase.Context?> = _eglBaseContextFlow.asStateFlow()

    private var statsPollingJob: Job? = null
    private var presenceWatchJob: Job? = null


    // ══════════════════════════════════════════════════════════════════════
    // CallInfo helpers (called from CallManager)
    // ══════════════════════════════════════════════════════════════════════

    fun currentCallInfo(): CallManager.CallInfo = _callInfo.value

    fun mutateCallInfo(transform: (CallManager.CallInfo) -> CallManager.CallInfo) {
        // update() may run transform more than once under contention, so it must not have side
        // effects.
        _callInfo.update(transform)
    }

    /** Minimise / maximise the in-call surface. */
    fun setMinimized(v: Boolean) {
        _callInfo.update { it.copy(isMinimized = v) }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Audio routing
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Starts the audio routing. Video calls start on the speaker.
     */
    fun startAudioManager() {
        if (callAudioManager == null) {
            callAudioManager = CallAudioManager(appContext)
        }
        val initialSpeaker = _callInfo.value.isVideo
        callAudioManager?.start(initialSpeaker)
        // The flag mirrors the route just applied, so the UI toggle starts matching the real
        // output.
        _callInfo.value = _callInfo.value.copy(isSpeaker = initialSpeaker)
    }

    /** Returns the existing audio manager, lazily creating one if needed. */
    fun ensureAudioManager(): CallAudioManager {
        if (callAudioManager == null) {
            callAudioManager = CallAudioManager(appContext)
        }
        // Assigned just above when missing, so the value is non-null at this point.
        return callAudioManager!!
    }

    // ══════════════════════════════════════════════════════════════════════
    // WebRTC setup
    // ══════════════════════════════════════════════════════════════════════

    fun ensureFactory() {
        // The factory lives across calls: cleanup() leaves it, so initialize() and the codec
        // factories run only on the first call after start or release().
        if (peerConnectionFactory != null) return

        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )

        // The video codec factories need the EglBase context.
        ensureEglBase()

        // ensureEglBase() above has just set eglBase, so the !! holds here.
        val encoderFactory: VideoEncoderFactory = DefaultVideoEncoderFactory(
            eglBase!!.eglBaseContext, true, true
        )
        val decoderFactory: VideoDecoderFactory = DefaultVideoDecoderFactory(
            eglBase!!.eglBaseContext
        )

        // WebRTC audio runs as voice communication / speech.
        val voiceAudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .setAudioDeviceModule(
                JavaAudioDeviceModule.builder(appContext)
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .setAudioAttributes(voiceAudioAttributes)
                    .createAudioDeviceModule()
            )
            .createPeerConnectionFactory()

        Log.d(TAG, "PeerConnectionFactory initialized (with video codec factories)")
    }

    /**
     * On-demand EglBase initialization; publishes its context on
     * [eglBaseContextFlow].
     */
    fun ensureEglBase() {
        if (eglBase != null) return
        eglBase = EglBase.create()
        // Published so renderers can share the GL context used by the encoder, the decoder and the
        // capture helper.
        _eglBaseContextFlow.value = eglBase!!.eglBaseContext
        Log.d(TAG, "EglBase created")
    }

    /**
     * Builds a relay-only PeerConnection using TURN credentials fetched from
     * [api]. Returns null if the factory or the credentials are unavailable,
     * or if cleanup() ran in the meantime.
     */
    suspend fun createPeerConnection(
        remoteUserId: String,
        api: SyncApi,
    ): PeerConnection? {
        // The epoch is read before the first suspension point: getTurnCredentials() can suspend,
        // and a cleanup() during that wait bumps the counter. The check below then sees a
        // different value and throws the new PeerConnection away.
        val myEpoch = creationEpoch
        ensureFactory()
        val factory = peerConnectionFactory ?: return null

        val iceServers: List<PeerConnection.IceServer> = try {
            val creds = api.getTurnCredentials()
            creds.urls.map { url ->
                PeerConnection.IceServer.builder(url)
                    .setUsername(creds.username)
                    .setPassword(creds.credential)
                    .createIceServer()
            }
        } catch (e: Exception) {
            // Without TURN credentials no relay-only connection can be built;
            // abort instead of falling back to direct candidates.
            Log.e(TAG, "TURN credentials failed: ${e.message} — cannot build relay-only PeerConnection, aborting")
            return null
        }

        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            // Relay-only: media always goes through TURN.
            iceTransportsType = PeerConnection.IceTransportsType.RELAY
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // With continual gathering, candidates can keep arriving after the first connection,
            // so the batching must work for the whole call, not only during setup.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                Log.d(TAG, "Peer connection: $state")
            }
            override fun onIceConnectionReceivingChange(l: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            @Suppress("DEPRECATION")
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                if (BuildConfig.DEBUG) Log.d(TAG, "ICE state: $state")
                Log.d(TAG, "ICE connection: $state")
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> {
                        // Media is flowing: promote OUTGOING/INCOMING to ACTIVE,
                        // leave every other state untouched.
                        Log.d(TAG, "ICE connected -- media flowing")
                        // update() applies the change atomically against concurrent writers. Only
                        // OUTGOING and INCOMING are promoted, so an ENDED call that still gets a
                        // late CONNECTED stays ENDED.
                        _callInfo.update { ci ->
                            if (ci.state == CallState.OUTGOING ||
                                ci.state == CallState.INCOMING
                            ) {
                                Log.w(
                                    TAG,
                                    "ICE CONNECTED but state=${ci.state} -- forcing ACTIVE",
                                )
                                // startTime is kept if it is already set; CONNECTED followed by
                                // COMPLETED would otherwise restart the call timer.
                                ci.copy(
                                    state = CallState.ACTIVE,
                                    startTime = if (ci.startTime > 0) ci.startTime
                                        else System.currentTimeMillis(),
                                )
                            } else {
                                ci
                            }
                        }
                    }
                    PeerConnection.IceConnectionState.FAILED -> {
                        Log.e(TAG, "ICE failed")
                        // A FAILED ICE state tears down all media through setError(), which calls
                        // cleanup(). It is posted to [scope] so the PeerConnection is not disposed
                        // from inside its own observer callback.
                        scope.launch { setError("Connection failed") }
                    }
                    else -> {}
                }
            }
            override fun onIceCandidate(candidate: IceCandidate) {
                // onIceCandidate arrives on a WebRTC thread while the flush job drains the list on
                // Dispatchers.IO, so both sides lock the same list.
                synchronized(outgoingIceCandidates) {
                    outgoingIceCandidates.add(candidate)
                }
                // Each new candidate restarts the 300 ms timer. A burst of candidates gathered
                // within 300 ms of each other is sent together, 300 ms after the last one.
                scheduleCandidateFlush(remoteUserId, contactRepository)
            }
            override fun onIceCandidatesRemoved(c: Array<IceCandidate>) {}
            override fun onAddStream(s: MediaStream) {}
            override fun onRemoveStream(s: MediaStream) {}
            override fun onDataChannel(dc: DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<MediaStream>) {
                val track = receiver.track()
                if (BuildConfig.DEBUG) Log.d(TAG, "onAddTrack: kind=${track?.kind()}, id=${track?.id()}, streams=${streams.size}")
                when (track?.kind()) {
                    "audio" -> {
                        val audioTrack = track as? AudioTrack
                        if (audioTrack != null) {
                            try {
                                // Make sure the remote track plays, at full gain.
                                audioTrack.setEnabled(true)
                                audioTrack.setVolume(10.0)
                            } catch (e: Exception) {
                                Log.w(TAG, "remote audio enable failed: ${e.message}")
                            }
                        }
                        Log.d(TAG, "Remote audio track received + enabled")
                    }
                "video" -> {
                        remoteVideoTrack = track as VideoTrack
                        // Keep the StateFlow in sync for the UI.
                        _remoteVideoTrackFlow.value = remoteVideoTrack
                    }
                }
            }
        }
        val pc = factory.createPeerConnection(config, observer)

        // If cleanup() ran while we were waiting for getTurnCredentials,
        // throw this PC away rather than assigning it over a freshly-started call.
        if (myEpoch != creationEpoch) {
            Log.w(TAG, "createPeerConnection: epoch mismatch ($myEpoch vs $creationEpoch) — cleanup() raced ahead, disposing new PC")
            try {
                pc?.dispose()
            } catch (e: Exception) {
                Log.w(TAG, "post-race PC dispose: ${e.message}")
            }
            return null
        }
        // Only reached when no cleanup() ran since this call started, so the field never points at
        // a PeerConnection built for a call that has already ended.
        peerConnection = pc
        return pc
    }

    // ══════════════════════════════════════════════════════════════════════
    // Audio + Video tracks
    // ══════════════════════════════════════════════════════════════════════

    fun addLocalAudioTrack(pc: PeerConnection) {
        // A second call is a no-op once a track exists; the early returns below leave it null, so
        // they can be retried.
        if (localAudioTrack != null) return

        // Fail loudly if RECORD_AUDIO isn't granted; the call would be silent otherwise.
        if (ContextCompat.checkSelfPermission(
                appContext, android.Manifest.permission.RECORD_AUDIO,
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            Log.e(TAG, "addLocalAudioTrack: RECORD_AUDIO not granted — call would be silent")
            setError("Microphone permission required")
            return
        }

        // The permission check comes first, so a missing permission ends the call even when no
        // factory exists yet.
        val factory = peerConnectionFactory ?: return

        val audioConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("echoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("noiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("autoGainControl", "true"))
        }

        val source = factory.createAudioSource(audioConstraints)
        val track = factory.createAudioTrack("phantom-audio-0", source)
        track.setEnabled(true)
        // addTrack() returns null on failure; don't keep the track then.
        val sender = pc.addTrack(track, listOf("phantom-stream-0"))
        if (sender == null) {
            Log.e(TAG, "addTrack(audio) returned null — call will have no microphone")
            setError("addTrack(audio) failed")
            return
        }

        // Source and track are stored only after a successful addTrack, and cleanup() disposes
        // them.
        localAudioSource = source
        localAudioTrack = track
        Log.d(TAG, "Local audio track added")
    }

    /** Mute/unmute the local microphone without removing the track. */
    fun setLocalAudioEnabled(enabled: Boolean) {
        localAudioTrack?.setEnabled(enabled)
    }

    fun addLocalVideoTrack(pc: PeerConnection) {
        if (BuildConfig.DEBUG) Log.d(TAG, "addLocalVideoTrack START (isVideo=${_callInfo.value.isVideo})")
        if (localVideoTrack != null) {
            Log.d(TAG, "Local video track already exists, skipping")
            return
        }

        val factory = peerConnectionFactory ?: return
        ensureEglBase()
        val egl = eglBase ?: return

        val capturer = createCameraCapturer()
        if (capturer == null) {
            Log.w(TAG, "No camera available, video track not added")
            return
        }

        val vSource = factory.createVideoSource(false)
        val surfaceTextureHelper = SurfaceTextureHelper.create(
            CAPTURE_THREAD_NAME, egl.eglBaseContext
        )
        // The capturer must be initialized with the capture thread and the source's observer
        // before startCapture().
        capturer.initialize(surfaceTextureHelper, appContext, vSource.capturerObserver)
        // Start at 480p; the stats poll adapts the quality later.
        capturer.startCapture(VIDEO_CAPTURE_WIDTH, VIDEO_CAPTURE_HEIGHT, VIDEO_CAPTURE_FPS)

        val vTrack = factory.createVideoTrack(VIDEO_TRACK_ID, vSource)
        vTrack.setEnabled(true)

        // addTrack() returns null on failure. Release the camera objects
        // before committing any state so the capturer isn't leaked.
        val videoSender = pc.addTrack(vTrack, listOf("phantom-stream-0"))
        if (videoSender == null) {
            Log.e(TAG, "addTrack(video) returned null — call will have no camera")
            // Each release runs in its own runCatching, so one failing dispose does not skip the
            // others.
            runCatching { capturer.stopCapture() }
            runCatching { capturer.dispose() }
            runCatching { surfaceTextureHelper?.dispose() }
            runCatching { vSource.dispose() }
            runCatching { vTrack.dispose() }
            setError("addTrack(video) failed")
            return
        }

        // State is committed only after addTrack succeeded, so the early return above leaves every
        // field null and a retry is not skipped.
        videoCapturer = capturer
        this.surfaceTextureHelper = surfaceTextureHelper
        videoSource = vSource
        localVideoTrack = vTrack
        // The UI renders from this flow; cleanup() sets it back to null.
        _localVideoTrackFlow.value = vTrack

        // Bitrate floor/ceiling and framerate preference for the video sender.
        configureVideoSender(pc)

        // Codec preference order, VP9 first.
        preferVp9Codec(pc)

        // Start outbound-stats polling now that we have a video sender.
        // The poll loop drives setVideoQuality() based on packet loss + NACK.
        startStatsPolling()

        if (BuildConfig.DEBUG) Log.d(TAG, "addLocalVideoTrack DONE — track=$localVideoTrack, capturer=$videoCapturer, sender added")
        Log.d(TAG, "Local video track added (${VIDEO_CAPTURE_WIDTH}x${VIDEO_CAPTURE_HEIGHT}@${VIDEO_CAPTURE_FPS}fps)")
    }

    /**
     * Limits the video sender to 100 kbps – 1.5 Mbps at 30fps and prefers
     * dropping resolution over dropping framerate.
     */
    private fun configureVideoSender(pc: PeerConnection) {
        val videoSender = pc.senders.firstOrNull { it.track()?.kind() == "video" } ?: return
        val params = videoSender.parameters
        // MAINTAIN_FRAMERATE lets the encoder drop resolution first when bandwidth falls.
        params.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
        params.encodings.forEach { enc ->
            enc.minBitrateBps = 100_000   // 100 kbps floor
            enc.maxBitrateBps = 1_500_000 // 1.5 Mbps ceiling
            enc.maxFramerate  = 30
        }
        videoSender.parameters = params
        Log.d(TAG, "Video sender configured: MAINTAIN_FRAMERATE, 100k–1500k bps, 30fps")
    }

    /**
     * Sets the codec preference of the video transceiver in the order
     * VP9 → AV1 → VP8 → H264 → others. Skipped when no codec capabilities
     * are reported.
     */
    private fun preferVp9Codec(pc: PeerConnection) {
        val factory = peerConnectionFactory ?: return
        val videoTransceiver = pc.transceivers
            .firstOrNull { it.sender.track()?.kind() == "video" }
            ?: return
        try {
            val capabilities = factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
            val codecs = capabilities.codecs

            // Setting empty codec preferences would reject the m=video line;
            // skip instead.
            if (codecs.isEmpty()) {
                Log.w(TAG, "preferVp9Codec: empty codec capabilities, skipping setCodecPreferences (would reject m=video)")
                return
            }

            // Sort codecs in preferred order: VP9 → AV1 → VP8 → H.264 → other.
            val preferred = codecs.sortedBy {
                // sortedBy is stable, so codecs within one group, such as several H264 profiles,
                // keep the order the factory reported.
                when {
                    it.mimeType.equals("video/VP9", ignoreCase = true) -> 0
                    it.mimeType.equals("video/AV1", ignoreCase = true) -> 1
                    it.mimeType.equals("video/VP8", ignoreCase = true) -> 2
                    it.mimeType.equals("video/H264", ignoreCase = true) -> 3
                    else -> 4
                }
            }
            // All codecs stay in the list, only reordered, so the peer can still negotiate VP8 or
            // H264 if it lacks VP9.
            videoTransceiver.setCodecPreferences(preferred)
            val chosen = preferred.firstOrNull()
            Log.d(TAG, "VP9 codec preference set (${chosen?.mimeType})")
        } catch (e: Exception) {
            Log.w(TAG, "setCodecPreferences failed (VP8 fallback): ${e.message}")
        }
    }

    /**
     * Applies [quality]: the sender's bitrate ceiling and the capture format.
     * The value is remembered in [currentVideoQuality] for the stats poll.
     */
    fun setVideoQuality(quality: CallManager.VideoQuality) {
        val pc = peerConnection ?: return
        val videoSender = pc.senders.firstOrNull { it.track()?.kind() == "video" } ?: return
        val params = videoSender.parameters
        // Encoding bitrate ceiling
        params.encodings.forEach { it.maxBitrateBps = quality.maxKbps * 1_000 }
        videoSender.parameters = params
        // Capture format (encoder input resolution)
        try {
            // A capturer failure here is logged only. currentVideoQuality is still updated, so the
            // poll carries on from the new level.
            videoCapturer?.changeCaptureFormat(quality.width, quality.height, quality.fps)
        } catch (e: Throwable) {
            Log.w(TAG, "changeCaptureFormat failed for $quality: ${e.message}")
        }
        currentVideoQuality = quality
        Log.d(TAG, "Video quality -> $quality (${quality.maxKbps}kbps ${quality.width}x${quality.height}@${quality.fps}fps)")
    }

    /**
     * Reads the stats every 5s and steps the video quality down a level if
     * packet loss > 10 % or the NACKs since the last sample exceed 50, or up a level after
     * 12 consecutive samples with loss below 2 %.
     *
     * The loop ends once [peerConnection] is null.
     */
    fun startStatsPolling() {
        statsPollingJob?.cancel()
        statsPollingJob = scope.launch {
            var goodNetworkConsecutiveSamples = 0   // consecutive "all good" samples needed for one step up
            var lastNackTotal = 0L
            while (isActive) {
                delay(5_000)
                // A null PeerConnection ends the loop for good. The next call must call
                // startStatsPolling() again.
                val pc = peerConnection ?: break
                // Turns the getStats callback into a suspension. The isActive checks stop a resume
                // after the job was cancelled, and the exception path resumes with null so the
                // loop never hangs.
                val stats = suspendCancellableCoroutine<RTCStatsReport?> { cont ->
                    try {
                        pc.getStats { report ->
                            if (cont.isActive) cont.resume(report)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "getStats failed: ${e.message}")
                        if (cont.isActive) cont.resume(null)
                    }
                }
                // A failed or missing sample is skipped without touching the good-sample counter.
                if (stats == null) continue
                val outboundVideo = stats.statsMap.values
                    .firstOrNull { it.type == "outbound-rtp" && it.members["kind"] == "video" }
                    ?: continue

                // A missing or non-Long nackCount counts as 0, so only loss can make that sample
                // bad.
                val nackTotal = (outboundVideo.members["nackCount"] as? Long) ?: 0L
                val nackCount = (nackTotal - lastNackTotal).coerceAtLeast(0L)
                lastNackTotal = nackTotal

                // Loss is read from the remote-inbound-rtp report's "fractionLost".
                val remoteInbound = stats.statsMap.values
                    .firstOrNull { it.type == "remote-inbound-rtp" && it.members["kind"] == "video" }
                // If no remote-inbound-rtp video report exists yet, loss reads as 0.0, and the
                // sample counts as good toward stepping up.
                val fractionLost = (remoteInbound?.members?.get("fractionLost") as? Double) ?: 0.0

                // Examples: loss 0.12 with nack 3 is bad; loss 0.01 with nack 60 is also bad; loss
                // 0.05 with nack 10 is neither, and resets the counter.
                val isBad = fractionLost > 0.10 || nackCount > 50
                val isGoodForUp = fractionLost < 0.02

                if (isBad) {
                    // LOW has no lower level, so a bad sample at LOW changes nothing, not even the
                    // counter.
                    val target = when (currentVideoQuality) {
                        VideoQuality.HIGH   -> VideoQuality.MEDIUM
                        VideoQuality.MEDIUM -> VideoQuality.LOW
                        VideoQuality.LOW    -> null
                    }
                    if (target != null) {
                        Log.d(TAG, "Network degraded (loss=${(fractionLost * 100).toInt()}% nack=$nackCount) -> $target")
                        setVideoQuality(target)
                        goodNetworkConsecutiveSamples = 0  // reset positive-window counter
                    }
                } else if (isGoodForUp) {
                    // Step up only after 12 good samples in a row (60s at 5s).
                    goodNetworkConsecutiveSamples += 1
                    // 12 samples at 5 s each means a minute of loss under 2 % per step. LOW to
                    // HIGH therefore takes at least two minutes.
                    if (goodNetworkConsecutiveSamples >= 12) {
                        val target = when (currentVideoQuality) {
                            VideoQuality.LOW    -> VideoQuality.MEDIUM
                            VideoQuality.MEDIUM -> VideoQuality.HIGH
                            VideoQuality.HIGH   -> null
                        }
                        if (target != null) {
                            Log.d(TAG, "Network stable (${goodNetworkConsecutiveSamples} samples) -> $target")
                            setVideoQuality(target)
                            goodNetworkConsecutiveSamples = 0  // reset after step up so the next step also needs 60s
                        }
                    }
                } else {
                    // Loss between 2 and 10 % resets the good-sample counter.
                    goodNetworkConsecutiveSamples = 0
                }
            }
        }
    }

    fun createCameraCapturer(): VideoCapturer? {
        // Camera1 is the fallback only on devices without Camera2 support.
        val enumerator = if (Camera2Enumerator.isSupported(appContext)) {
            Camera2Enumerator(appContext)
        } else {
            Camera1Enumerator(false)
        }

        val deviceNames = enumerator.deviceNames
        // Prefer front camera for video calls
        val frontCamera = deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
        // A front camera is preferred, then the first device of any kind; no devices means no
        // video track.
        val camera = frontCamera ?: deviceNames.firstOrNull() ?: run {
            Log.w(TAG, "No camera devices found")
            return null
        }

        Log.d(TAG, "Using camera: $camera (front=${enumerator.isFrontFacing(camera)}) camera2=${Camera2Enumerator.isSupported(appContext)}")
        return enumerator.createCapturer(camera, null)
    }

    /**
     * Toggle the local camera capture ON/OFF without removing the track.
     */
    fun toggleCamera(on: Boolean) {
        val capturer = videoCapturer ?: return
        val track = localVideoTrack ?: return
        if (on) {
            // Capture restarts at the fixed 640x480@30, not at the size last set by
            // setVideoQuality().
            capturer.startCapture(VIDEO_CAPTURE_WIDTH, VIDEO_CAPTURE_HEIGHT, VIDEO_CAPTURE_FPS)
            track.setEnabled(true)
        } else {
            try {
                capturer.stopCapture()
            } catch (e: Exception) {
                Log.w(TAG, "stopCapture failed: ${e.message}")
            }
            track.setEnabled(false)
        }
    }

    /** Switch between front and back camera mid-call via CameraCapturer.switchCamera(). */
    fun switchCamera() {
        (videoCapturer as? CameraVideoCapturer)?.switchCamera(null)
    }

    // ══════════════════════════════════════════════════════════════════════
    // ICE candidate batching helpers
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Sends the batched outgoing ICE candidates via [messagePipeline] after
     * [ICE_BATCH_DELAY_MS]; a new call restarts the delay.
     */
    fun scheduleCandidateFlush(
        remoteUserId: String,
        contactRepository: org.evvato.sync.data.repository.ContactRepository? = null,
    ) {
        // Cancelling the pending job keeps at most one flush scheduled, so a candidate is never
        // sent twice by two overlapping jobs.
        iceBatchJob?.cancel()
        iceBatchJob = scope.launch {
            delay(ICE_BATCH_DELAY_MS)

            // Drain the buffer in one go so a candidate added during the
            // signaling round-trip is picked up by the next batch.
            val candidates = synchronized(outgoingIceCandidates) {
                // The copy and the clear happen under one lock, so a candidate added concurrently
                // lands either in this snapshot or in the next batch, never in neither.
                val snapshot = outgoingIceCandidates.toList()
                outgoingIceCandidates.clear()
                snapshot
            }
            // A cancelled earlier job may already have drained the list; an empty snapshot sends
            // nothing.
            if (candidates.isEmpty()) return@launch

            // One signal per ICE candidate.
            candidates.forEach { candidate ->
                val iceObj = JSONObject().apply {
                    put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                    put("candidate", candidate.sdp)
                }
                // Each candidate goes out as its own "call_ice" signal with sdpMid, sdpMLineIndex
                // and candidate fields. The batch only saves timer restarts, not messages.
                messagePipeline.get().sendCallSignal(remoteUserId, "call_ice", iceObj.toString())
            }
            Log.d(TAG, "Flushed ${candidates.size} ICE candidates")
        }
    }

    /**
     * Drains [incomingIceCandidates] into the PeerConnection. Must run after
     * a remoteDescription has been set on the PC.
     */
    fun drainIncomingIceCandidates() {
        val pc = peerConnection ?: return
        // The same lock as the inbound writers, so a candidate buffered during the drain is not
        // lost between forEach and clear().
        synchronized(incomingIceCandidates) {
            incomingIceCandidates.forEach { pc.addIceCandidate(it) }
            incomingIceCandidates.clear()
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // SDP debug dump — full payload, no truncation
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Logs the SDP body line-by-line, each line prefixed with [tag].
     * Per-line emission so logcat doesn't truncate at ~4 KB. Only fires
     * under BuildConfig.DEBUG.
     */
    fun logSdpFull(tag: String, sdp: String) {
        if (!BuildConfig.DEBUG) return
        // Split on \n with the \r trimmed below, so CRLF SDP lines print without trailing carriage
        // returns.
        val lines = sdp.split("\n")
        lines.forEachIndexed { idx, line ->
            Log.d(TAG, "$tag[$idx]: ${line.trimEnd('\r')}")
        }
    }

    /**
     * Dump PC transceiver state (kind + direction) to verify m= lines.
     * Only fires under BuildConfig.DEBUG.
     */
    fun dumpTransceivers(pc: PeerConnection, phase: String) {
        if (!BuildConfig.DEBUG) return
        try {
            val txs = pc.transceivers
            Log.d(TAG, "transceivers @ $phase — count=${txs.size}")
            txs.forEachIndexed { i, t ->
                // Wrap in runCatching — receiver/sender can throw on detached PC mid-teardown,
                // and an exception thrown out of this diagnostic would crash signaling.
                val sender = runCatching { t.sender }.getOrNull()
                val receiver = runCatching { t.receiver }.getOrNull()
                Log.d(TAG, "  tx[$i] mid=${t.mid} kind=${t.mediaType} dir=${t.direction} " +
                    "curDir=${t.currentDirection} " +
                    "senderTrack=${runCatching { sender?.track()?.id() }.getOrNull()} " +
                    "receiverTrack=${runCatching { receiver?.track()?.id() }.getOrNull()} " +
                    "stopped=${t.isStopped}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "dumpTransceivers failed @ $phase: ${e.message}")
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Network presence watchdog
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Calls [onLost] when the peer stays offline longer than
     * [CallPresenceLogic.shouldAutoHangup] allows while the call is ACTIVE.
     */
    fun startPresenceWatch(peerId: String, contactRepository: ContactRepository, onLost: () -> Unit) {
        presenceWatchJob?.cancel()
        presenceWatchJob = scope.launch {
            var offlineSince = 0L
            contactRepository.observeById(peerId).collect { c ->
                // Guarded so a failure in the body never kills the call.
                try {
                    // Outside ACTIVE the offline timer is reset, so time spent ringing never
                    // counts toward a hang-up.
                    if (currentCallInfo().state != CallState.ACTIVE) {
                        offlineSince = 0; return@collect
                    }
                    val now = System.currentTimeMillis()
                    if (c?.isOnline == true) { offlineSince = 0; return@collect }
                    // The offline span starts at the first offline emission. It is checked only
                    // when the repository emits, so a peer that stays offline without new
                    // emissions is not re-checked.
                    if (offlineSince == 0L) offlineSince = now
                    if (CallPresenceLogic.shouldAutoHangup(now - offlineSince)) {
                        // Only the first 8 characters of the peer id are logged.
                        Log.w(TAG, "Peer ${peerId.take(8)} offline >${now - offlineSince}ms during ACTIVE call — auto-hangup")
                        // onLost can fire on every later offline emission while the state stays
                        // ACTIVE.
                        onLost()
                    }
                } catch (ce: CancellationException) {
                    // CancellationException must never be swallowed.
                    throw ce
                } catch (t: Throwable) {
                    // This error class is rethrown on purpose and ends the watch; every other
                    // failure is logged and collecting continues.
                    if (isStorageRecoveryDeferred(t)) throw t
                    Log.e(TAG, "presence-watch auto-hangup body threw — survived", t)
                }
            }
        }
    }

    fun stopPresenceWatch() {
        presenceWatchJob?.cancel()
        presenceWatchJob = null
    }

    // ══════════════════════════════════════════════════════════════════════
    // Cleanup
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Surfaces a WebRTC error to the UI by cleaning up resources and
     * flipping the state to ENDED with the user-visible error message.
     */
    fun setError(message: String) {
        // cleanup() runs before the state flips, so observers that react to ENDED find the media
        // already released.
        cleanup()
        _callInfo.value = _callInfo.value.copy(
            state = CallState.ENDED,
            error = message,
        )
    }

    fun cleanup() {
        // Bump epoch so any in-flight createPeerConnection() that was
        // awaiting TurnCredentials refuses to assign its result.
        creationEpoch += 1
        iceBatchJob?.cancel()
        statsPollingJob?.cancel()
        statsPollingJob = null
        // Back to the starting level, so the next call does not inherit a level adapted to this
        // call's network.
        currentVideoQuality = VideoQuality.MEDIUM
        try {
            videoCapturer?.stopCapture()
        } catch (e: Exception) {
            Log.w(TAG, "stopCapture in cleanup: ${e.message}")
        }
        // dispose() comes after stopCapture(), and runs even if stopCapture() threw.
        videoCapturer?.dispose()
        videoCapturer = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        videoSource?.dispose()
        videoSource = null
        localVideoTrack?.dispose()
        localVideoTrack = null
        _localVideoTrackFlow.value = null
        remoteVideoTrack = null
        // Reset so the next call doesn't show the previous remote track.
        _remoteVideoTrackFlow.value = null
        localAudioTrack?.setEnabled(false)
        localAudioTrack?.dispose()
        localAudioTrack = null
        localAudioSource?.dispose()
        localAudioSource = null
        // The PeerConnection is disposed after the local tracks and sources it was using.
        peerConnection?.dispose()
        peerConnection = null
        // peerConnectionFactory is not disposed here.
        synchronized(outgoingIceCandidates) { outgoingIceCandidates.clear() }
        synchronized(incomingIceCandidates) { incomingIceCandidates.clear() }
        // The deadline is reset under the same lock as the buffer it belongs to.
        synchronized(iceOfflineBuffer) { iceOfflineBuffer.clear(); iceOfflineBufferDeadline = 0L }
        stopPresenceWatch()
        callAudioManager?.stop()
        // A new CallAudioManager is created on the next start, not reused.
        callAudioManager = null
        Log.d(TAG, "WebRTC resources cleaned up")
    }

    /**
     * Full teardown of the controller, including EglBase. Per-call
     * cleanup() keeps EglBase alive so the next call can skip GL re-init.
     */
    fun release() {
        // Runs the per-call teardown first, then frees the GL context the next call would
        // otherwise reuse.
        cleanup()
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        eglBase?.release()
        eglBase = null
        // Renderers watching the flow see null and must stop using the freed context.
        _eglBaseContextFlow.value = null
        Log.d(TAG, "CallSessionController released (EglBase freed)")
    }
}
