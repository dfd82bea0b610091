// Stand-in for WebRTC's factory, tracks, sources and capture (native library): tracks are bookkeeping only, no media; no camera devices.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor(val context: Context, val enableInternalTracer: Boolean) {
        class Builder internal constructor(private val context: Context) {
            private var enableInternalTracer = false
            fun setEnableInternalTracer(enable: Boolean) = apply { enableInternalTracer = enable }
            fun createInitializationOptions() = InitializationOptions(context, enableInternalTracer)
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder(context)
        }
    }

    class Builder internal constructor() {
        private var encoderFactory: VideoEncoderFactory? = null
        private var decoderFactory: VideoDecoderFactory? = null
        private var audioDeviceModule: AudioDeviceModule? = null
        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = apply { encoderFactory = factory }
        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = apply { decoderFactory = factory }
        fun setAudioDeviceModule(module: AudioDeviceModule) = apply { audioDeviceModule = module }
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized != null) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    companion object {
        @Volatile private var initialized: InitializationOptions? = null

        @JvmStatic fun initialize(options: InitializationOptions) { initialized = options }
        @JvmStatic fun builder() = Builder()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource(constraints)
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    /** No encoders run here, so no codecs are offered. */
    fun getRtpSenderCapabilities(mediaType: MediaStreamTrack.MediaType) = RtpCapabilities(emptyList())

    fun dispose() {}
}

abstract class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    enum class MediaType(internal val kind: String) {
        MEDIA_TYPE_AUDIO("audio"), MEDIA_TYPE_VIDEO("video");

        internal companion object {
            fun of(kind: String) = entries.first { it.kind == kind }
        }
    }

    private var enabled = true
    private var disposed = false

    fun id(): String { checkLive(); return id }
    fun kind(): String { checkLive(); return kind }
    fun enabled(): Boolean { checkLive(); return enabled }
    fun setEnabled(enable: Boolean): Boolean { checkLive(); enabled = enable; return true }
    open fun dispose() { checkLive(); disposed = true }

    private fun checkLive() = check(!disposed) { "MediaStreamTrack has been disposed." }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio") {
    var volume = 1.0
        private set

    fun setVolume(volume: Double) { this.volume = volume }
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = mutableSetOf<VideoSink>()

    fun addSink(sink: VideoSink) { synchronized(sinks) { sinks += sink } }
    fun removeSink(sink: VideoSink) { synchronized(sinks) { sinks -= sink } }
}

abstract class MediaSource internal constructor() {
    private var disposed = false

    fun dispose() { check(!disposed) { "MediaSource has been disposed." }; disposed = true }
}

class AudioSource internal constructor(val constraints: MediaConstraints) : MediaSource()

class VideoSource internal constructor() : MediaSource() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

/** Where a capturer hands its frames; no capturer runs here. */
interface CapturerObserver

interface VideoEncoderFactory
interface VideoDecoderFactory

class DefaultVideoEncoderFactory(
    eglContext: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean,
) : VideoEncoderFactory

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory

/** No GL on the JVM: the context is a token renderers and codec factories share. */
interface EglBase {
    interface Context

    val eglBaseContext: Context
    fun release()

    companion object {
        val CONFIG_PLAIN = intArrayOf()

        fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
            override fun release() {}
        }
    }
}

class SurfaceTextureHelper private constructor(val threadName: String) {
    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? =
            SurfaceTextureHelper(threadName)
    }

    fun dispose() {}
}

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler

    fun switchCamera(handler: CameraSwitchHandler?)
}

/** Cameras are devices: the enumerators find none, so no capturer is ever made. */
interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer?
}

class Camera2Enumerator(context: Context) : CameraEnumerator {
    override val deviceNames = emptyArray<String>()
    override fun isFrontFacing(deviceName: String) = false
    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? = null

    companion object {
        @JvmStatic fun isSupported(context: Context) = true
    }
}

class Camera1Enumerator(captureToTexture: Boolean) : CameraEnumerator {
    override val deviceNames = emptyArray<String>()
    override fun isFrontFacing(deviceName: String) = false
    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? = null
}
