package org.evvato.sync.ui.screens.chat.components

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * Creates a MediaRecorder writing AAC/MP4 to a new file in the cache directory and starts it.
 * [onStarted] is called only once the recorder runs; on failure the file is removed and nothing is
 * called.
 */
internal fun startRecording(context: Context, onStarted: (MediaRecorder, File) -> Unit) {
    val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
    @Suppress("DEPRECATION")
    val recorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
    try {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setAudioSamplingRate(44_100)
        recorder.setAudioEncodingBitRate(64_000)
        recorder.setOutputFile(file.absolutePath)
        recorder.prepare()
        recorder.start()
    } catch (e: Exception) {
        Log.w("VoiceRecording", "recorder failed to start: ${e.message}")
        recorder.release()
        file.delete()
        return
    }
    onStarted(recorder, file)
}

/**
 * Decodes the audio file at [path] to 16-bit PCM and reduces it to [bars] peak levels in 0..1,
 * scaled so the loudest bar is 1. Returns an empty list when the file cannot be decoded.
 */
internal fun generateWaveformFromAudio(path: String, bars: Int): List<Float> {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    return try {
        extractor.setDataSource(path)
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: return emptyList()
        extractor.selectTrack(track)
        val format = extractor.getTrackFormat(track)
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        codec.configure(format, null, null, 0)
        codec.start()
        val peaks = ArrayList<Float>()
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var outputDone = false
        while (!outputDone) {
            if (!inputDone) {
                val inIdx = codec.dequeueInputBuffer(10_000)
                if (inIdx >= 0) {
                    val size = extractor.readSampleData(codec.getInputBuffer(inIdx)!!, 0)
                    if (size < 0) {
                        codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val outIdx = codec.dequeueOutputBuffer(info, 10_000)
            if (outIdx >= 0) {
                // One peak per decoded buffer; the buffers are reduced to [bars] below.
                val pcm = codec.getOutputBuffer(outIdx)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                var peak = 0
                while (pcm.hasRemaining()) peak = maxOf(peak, abs(pcm.get().toInt()))
                if (info.size > 0) peaks.add(peak / 32767f)
                codec.releaseOutputBuffer(outIdx, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
            } else if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER && inputDone && peaks.isEmpty()) {
                outputDone = true
            }
        }
        if (peaks.isEmpty()) return emptyList()
        val step = peaks.size.toFloat() / bars
        val reduced = if (peaks.size <= bars) peaks else (0 until bars).map { i ->
            peaks.subList((i * step).toInt(), minOf(((i + 1) * step).toInt(), peaks.size).coerceAtLeast((i * step).toInt() + 1)).max()
        }
        val max = reduced.max().takeIf { it > 0f } ?: return reduced
        reduced.map { (it / max).coerceIn(0f, 1f) }
    } catch (e: Exception) {
        emptyList()
    } finally {
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        extractor.release()
    }
}
