// Stand-in for WebRTC's JavaAudioDeviceModule (native library): keeps its settings; no microphone or playout.
package org.webrtc.audio

import android.content.Context
import android.media.AudioAttributes

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor(
    val useHardwareAcousticEchoCanceler: Boolean,
    val useHardwareNoiseSuppressor: Boolean,
    val audioAttributes: AudioAttributes?,
) : AudioDeviceModule {
    class Builder internal constructor(private val context: Context) {
        private var aec = false
        private var ns = false
        private var attributes: AudioAttributes? = null
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = apply { aec = use }
        fun setUseHardwareNoiseSuppressor(use: Boolean) = apply { ns = use }
        fun setAudioAttributes(attributes: AudioAttributes) = apply { this.attributes = attributes }
        fun createAudioDeviceModule(): AudioDeviceModule = JavaAudioDeviceModule(aec, ns, attributes)
    }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder(context)
    }
}
