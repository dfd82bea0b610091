/*
 * Drives one voice-message recording from first press to a finished Attachment.Voice, publishing
 * its state to the UI as read-only StateFlows. beginRecording passes control to startRecording's
 * callback, which resets state, plays a short beep and launches three coroutines in scope: a 100
 * ms amplitude sampler, a 120-second countdown, and a 600 ms grace window. While recording, the UI
 * reports the finger through setMicHeld and calls updateHoldPauseState to pause or resume. A
 * session ends through stopAndProduce, cancelRecording or release, each of which cancels the jobs
 * and releases the recorder.
 */
package org.evvato.sync.ui.screens.chat.components

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.ToneGenerator
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.ui.components.downsampleWaveform

/**
 * Encapsulates all voice recording state, amplitude sampling, countdown timer,
 * grace-period logic, and pause/resume under finger control.
 */
class VoiceRecordingDelegate(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onAttachmentReady: (Attachment.Voice) -> Unit
) {
    // Recording state
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()
    private val _recPaused = MutableStateFlow(false)
    val recPaused: StateFlow<Boolean> = _recPaused.asStateFlow()
    /**
     * The limit is in seconds. stopAndProduce derives duration as 120 minus what remains, so both
     * values must change together.
     */
    private val _recTimeRemaining = MutableStateFlow(120)
    val recTimeRemaining: StateFlow<Int> = _recTimeRemaining.asStateFlow()
    private val _recAmplitude = MutableStateFlow(0f)
    val recAmplitude: StateFlow<Float> = _recAmplitude.asStateFlow()
    private val _micHeld = MutableStateFlow(false)
    val micHeld: StateFlow<Boolean> = _micHeld.asStateFlow()
    private val _recordingGrace = MutableStateFlow(false)
    val recordingGrace: StateFlow<Boolean> = _recordingGrace.asStateFlow()
    private val _hasInteractedWithRecording = MutableStateFlow(false)
    val hasInteractedWithRecording: StateFlow<Boolean> = _hasInteractedWithRecording.asStateFlow()

    /**
     * These are set only inside the startRecording callback and are nulled again by every ending
     * method.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var amplitudeJob: Job? = null
    private var countdownJob: Job? = null
    private var graceJob: Job? = null
    /**
     * Holds one normalized amplitude per unpaused 100 ms tick. stopAndProduce falls back to these
     * samples for the waveform.
     */
    private val waveformSamples = mutableListOf<Float>()

    fun setMicHeld(held: Boolean) { _micHeld.value = held }
    fun setHasInteractedWithRecording(value: Boolean) { _hasInteractedWithRecording.value = value }

    /**
     * The result reads _isRecording after startRecording returns, so it is true only if the
     * callback has already run by then.
     */
    fun beginRecording(): Boolean {
        startRecording(context) { recorder, file ->
            mediaRecorder = recorder
            recordingFile = file
            _recTimeRemaining.value = 120
            _recPaused.value = false
            _recAmplitude.value = 0f
            _micHeld.value = true
            _hasInteractedWithRecording.value = true
            _recordingGrace.value = true
            _isRecording.value = true

            // Audio feedback: short beep on recording start
            try {
                // Plays a 150 ms beep at volume 50 out of 100. The generator is released 200 ms
                // later so the tone can finish first.
                val toneGen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50)
                toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                scope.launch {
                    delay(200)
                    try { toneGen.release() } catch (_: Exception) {}
                }
            } catch (_: Exception) { /* non-critical */ }

            startAmplitudeSampling()
            startCountdown()
            startGracePeriod()
        }
        return _isRecording.value
    }

    private fun startAmplitudeSampling() {
        amplitudeJob?.cancel()
        amplitudeJob = scope.launch {
            waveformSamples.clear()
            // The loop exits once _isRecording turns false, or when the job is cancelled.
            while (_isRecording.value) {
                delay(100)
                if (!_recPaused.value) {
                    try {
                        val amp = mediaRecorder?.maxAmplitude ?: 0
                        // maxAmplitude gives the peak since the previous call, so each sample
                        // covers the last 100 ms. For example, a peak of 16384 becomes about 0.5.
                        val normalized = (amp.toFloat() / 32767f).coerceIn(0f, 1f)
                        _recAmplitude.value = normalized
                        waveformSamples.add(normalized)
                    } catch (_: Exception) {
                        _recAmplitude.value = 0f
                    }
                } else {
                    _recAmplitude.value = 0f
                }
            }
        }
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = scope.launch {
            // Time ticks down only while not paused. After 119 unpaused seconds, one more tick
            // takes it from 1 to 0, pauses the recorder, and the loop ends.
            while (_isRecording.value && _recTimeRemaining.value > 0) {
                if (!_recPaused.value) {
                    delay(1000)
                    _recTimeRemaining.value = (_recTimeRemaining.value - 1).coerceAtLeast(0)
                    // This auto-pause at zero cannot be undone, because both resume paths require
                    // time remaining above 0.
                    if (_recTimeRemaining.value <= 0 && !_recPaused.value) {
                        _recPaused.value = true
                        try { mediaRecorder?.pause() } catch (_: Exception) {}
                    }
                } else {
                    delay(100)
                }
            }
        }
    }

    private fun startGracePeriod() {
        graceJob?.cancel()
        graceJob = scope.launch {
            // For these 600 ms, updateHoldPauseState ignores the finger state, so an early release
            // does not pause the new recording.
            delay(600)
            _recordingGrace.value = false
        }
    }

    /**
     * Pauses when the finger is lifted and resumes when it is pressed again while time remains.
     * Nothing changes during the grace window or before any interaction.
     */
    fun updateHoldPauseState() {
        if (_isRecording.value && !_recordingGrace.value && _hasInteractedWithRecording.value) {
            if (!_micHeld.value && !_recPaused.value) {
                _recPaused.value = true
                _recAmplitude.value = 0f
                try { mediaRecorder?.pause() } catch (_: Exception) {}
            } else if (_micHeld.value && _recPaused.value && _recTimeRemaining.value > 0) {
                _recPaused.value = false
                try { mediaRecorder?.resume() } catch (_: Exception) {}
            }
        }
    }

    fun pauseRecording() {
        if (!_recPaused.value) {
            _recPaused.value = true
            _recAmplitude.value = 0f
            try { mediaRecorder?.pause() } catch (_: Exception) {}
        }
    }

    fun resumeRecording() {
        if (_recPaused.value && _recTimeRemaining.value > 0) {
            _recPaused.value = false
            try { mediaRecorder?.resume() } catch (_: Exception) {}
        }
    }

    fun cancelRecording() {
        amplitudeJob?.cancel()
        countdownJob?.cancel()
        graceJob?.cancel()
        // stop can throw, for example when little or no audio was captured. The exception is
        // swallowed so that release and file deletion still run.
        try { mediaRecorder?.stop() } catch (_: Exception) {}
        mediaRecorder?.release()
        mediaRecorder = null
        _isRecording.value = false
        _recPaused.value = false
        _recAmplitude.value = 0f
        recordingFile?.delete()
        recordingFile = null
        waveformSamples.clear()
    }

    fun stopAndProduce(): Attachment.Voice? {
        amplitudeJob?.cancel()
        countdownJob?.cancel()
        graceJob?.cancel()

        // Resume first if paused, before stopping
        if (_recPaused.value) {
            try { mediaRecorder?.resume() } catch (_: Exception) {}
        }
        try { mediaRecorder?.stop() } catch (_: Exception) {}
        mediaRecorder?.release()
        mediaRecorder = null
        // This is captured before the flag is cleared, so a result is built only for a live
        // session, and a second call returns null.
        val wasRecording = _isRecording.value
        _isRecording.value = false
        _recPaused.value = false
        _recAmplitude.value = 0f

        val file = recordingFile
        recordingFile = null

        val result = if (wasRecording && file != null && file.exists() && file.length() > 0) {
            // Remaining time never counts down while paused, so paused time is excluded. For
            // example, 83 remaining gives 37 seconds, and 120 remaining is raised to 1.
            val duration = 120 - _recTimeRemaining.value

            // Generate waveform amplitudes from the recorded audio file
            val audioWaveform = generateWaveformFromAudio(file.absolutePath, 100)

            // If the audio-based waveform is empty, fall back to
            // downsampled real-time samples
            val waveform = if (audioWaveform.isNotEmpty()) {
                audioWaveform
            } else {
                // The real-time samples are reduced to 100 points to match the width requested
                // from the audio-based waveform.
                downsampleWaveform(waveformSamples.toList(), 100)
            }

            Attachment.Voice(
                mime = "audio/mp4",
                duration = duration.coerceAtLeast(1),
                dataUri = file.absolutePath,
                waveform = waveform
            )
        } else null
        // The samples are cleared on both the success and the null paths.
        waveformSamples.clear()
        return result
    }

    /**
     * Only cancels the jobs and frees the recorder. It leaves the state flows and the recorded
     * file untouched.
     */
    fun release() {
        amplitudeJob?.cancel()
        countdownJob?.cancel()
        graceJob?.cancel()
        mediaRecorder?.release()
        mediaRecorder = null
    }
}
