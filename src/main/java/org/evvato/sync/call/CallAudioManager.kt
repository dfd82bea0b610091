package org.evvato.sync.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import org.evvato.sync.R

/**
 * Audio routing and call sounds: communication mode and speaker for the call, ringback for the
 * caller, the ringtone (in the user's sound mode) for the callee, and the busy tone.
 */
class CallAudioManager(private val context: Context) {
    companion object {
        private const val TAG = "CallAudioManager"
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var ringback: MediaPlayer? = null
    private var ringtone: MediaPlayer? = null
    private var busy: MediaPlayer? = null
    private var vibrating = false

    fun start(speaker: Boolean) {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        setSpeaker(speaker)
    }

    fun stop() {
        stopRingback()
        stopRingtone()
        stopBusyTone()
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    fun setSpeaker(on: Boolean) {
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = on
    }

    fun startRingback(isVideo: Boolean) {
        stopRingback()
        ringback = play(R.raw.call_ringback_audio, AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING, loop = true)
    }

    fun stopRingback() { ringback = release(ringback) }

    /**
     * [soundMode] is the setting's value: "sound" rings, "vibration" vibrates, "silent" does
     * neither; any other value ("profile", the default) follows the phone's ringer mode.
     */
    fun startRingtone(soundMode: String, isVideo: Boolean) {
        stopRingtone()
        val mode = when (soundMode) {
            "sound", "vibration", "silent" -> soundMode
            else -> when (audioManager.ringerMode) {
                AudioManager.RINGER_MODE_NORMAL -> "sound"
                AudioManager.RINGER_MODE_VIBRATE -> "vibration"
                else -> "silent"
            }
        }
        when (mode) {
            "sound" -> ringtone = play(
                if (isVideo) R.raw.call_ringtone_video else R.raw.call_ringtone,
                AudioAttributes.USAGE_NOTIFICATION_RINGTONE, loop = true,
            )
            "vibration" -> {
                val vibrator = context.getSystemService(Vibrator::class.java) ?: return
                vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
                vibrating = true
            }
        }
    }

    fun stopRingtone() {
        ringtone = release(ringtone)
        if (vibrating) {
            context.getSystemService(Vibrator::class.java)?.cancel()
            vibrating = false
        }
    }

    fun playBusyTone() {
        stopBusyTone()
        busy = play(R.raw.call_busy, AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING, loop = false)
    }

    fun stopBusyTone() { busy = release(busy) }

    private fun play(resId: Int, usage: Int, loop: Boolean): MediaPlayer? = try {
        MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(usage).build())
            context.resources.openRawResourceFd(resId).use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            isLooping = loop
            prepare()
            start()
        }
    } catch (e: Exception) {
        Log.w(TAG, "sound $resId failed: ${e.message}")
        null
    }

    private fun release(player: MediaPlayer?): MediaPlayer? {
        runCatching { player?.stop() }
        player?.release()
        return null
    }
}
