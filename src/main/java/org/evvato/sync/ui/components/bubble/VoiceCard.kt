/*
 * Renders a voice-message bubble with a play/pause button, a bar waveform and a timestamp, all
 * driven by one MediaPlayer kept in Compose state. The player is created on the first tap and
 * toggled by later taps. While playing, it is polled every 50 ms to update the progress fraction
 * and elapsed seconds. It is released when the audio source changes or the card leaves
 * composition. With burn-on-read, a shared burned flag makes the burn callback fire once, either
 * when playback completes or ten minutes after playback first starts, whichever comes first.
 */
package org.evvato.sync.ui.components.bubble

import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.ui.components.PlaceholderWord
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.hapticClickable
import java.util.Random
import kotlin.math.max
import kotlin.math.pow

/** Voice-message player. `dataUri` is the audio source; `waveform` holds peak amplitudes, synthesized when absent. */
@Composable
fun VoiceCard(
    voice: Attachment.Voice,
    burnOnRead: Boolean = false,
    onBurnAfterListen: (() -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    // Bar geometry in dp: 2-wide bars with 1.5 gaps, heights kept between 4 and 48.
    val barWidth = 2f
    val barGap = 1.5f
    val maxBarH = 48f
    val minBarH = 4f

    // Use real waveform data if available, otherwise synthesize from hash as fallback.
    val waveform: List<Float> = remember(voice.waveform, voice.dataUri) {
        if (!voice.waveform.isNullOrEmpty()) {
            voice.waveform
        } else {
            // Seeding with the URI's hash keeps the synthesized bars identical across
            // recompositions for the same source; values fall in [0.15, 1.0).
            val rng = Random(voice.dataUri.hashCode().toLong())
            List(100) { 0.15f + rng.nextFloat() * 0.85f }
        }
    }
    // isPlaying drives the icon, the polling loop and bar filling; progress is a 0..1 fraction;
    // currentSec is whole elapsed seconds.
    val isPlaying = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    val currentSec = remember { mutableStateOf(0) }
    // Stays null until the first tap, so nothing is loaded for messages that are never played.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // Never reset to false, so once set it keeps the burn timer armed even while paused.
    val hasStartedPlaying = remember { mutableStateOf(false) }
    // Shared by the timer and the completion listener so onBurnAfterListen runs at most once.
    val burned = remember { mutableStateOf(false) }

    // Burn-after-listen safety net: fires 10 minutes after playback first starts,
    // unless playback completion has already burned the message.
    if (burnOnRead && hasStartedPlaying.value && !burned.value && onBurnAfterListen != null) {
        // Keyed on Unit, so it starts once when the condition first holds. When burned turns true,
        // the if leaves composition and this coroutine is cancelled, stopping the pending delay.
        LaunchedEffect(Unit) {
            kotlinx.coroutines.delay(600_000L) // 10 minutes
            if (!burned.value) {
                burned.value = true
                onBurnAfterListen()
            }
        }
    }

    // onDispose runs on a dataUri change as well as on leaving composition, and clearing player
    // makes the next tap build a fresh player for the new source.
    DisposableEffect(voice.dataUri) {
        onDispose {
            player.value?.release()
            player.value = null
        }
    }

    // Relaunched on every isPlaying change. The loop ends on pause, when the player is cleared, or
    // when the player throws IllegalStateException.
    LaunchedEffect(isPlaying.value) {
        if (isPlaying.value) {
            while (true) {
                kotlinx.coroutines.delay(50)
                val mp = player.value ?: break
                if (!isPlaying.value) break
                try {
                    val pos = mp.currentPosition
                    // Clamped to at least 1 to avoid dividing by zero; e.g. position 1500 of 6000
                    // ms gives progress 0.25 and currentSec 1.
                    val dur = max(mp.duration, 1)
                    progress.floatValue = (pos.toFloat() / dur).coerceIn(0f, 1f)
                    currentSec.value = pos / 1000
                } catch (_: IllegalStateException) {
                    break
                }
            }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Play / Pause button
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(colors.onSurface.copy(alpha = 0.12f))
                .border(2.dp, colors.onSurface.copy(alpha = 0.45f), CircleShape)
                .hapticClickable {
                    // Three cases: pause a playing player, resume an existing paused or finished
                    // one, or build a new one.
                    val mp = player.value
                    if (mp != null && isPlaying.value) {
                        mp.pause()
                        isPlaying.value = false
                    } else if (mp != null) {
                        mp.start()
                        isPlaying.value = true
                        hasStartedPlaying.value = true
                    } else {
                        // Holds the new instance so it can be released if any setup step throws
                        // before player.value is assigned.
                        var fresh: MediaPlayer? = null
                        try {
                            player.value = MediaPlayer().also { fresh = it }.apply {
                                setAudioAttributes(
                                    AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build(),
                                )
                                setDataSource(voice.dataUri)
                                // prepare() loads synchronously, so start() below runs on a ready
                                // player.
                                prepare()
                                // Resets to the idle state so the timestamp shows the full
                                // duration again. The player is kept, so the next tap takes the
                                // resume branch.
                                setOnCompletionListener {
                                    isPlaying.value = false
                                    progress.floatValue = 0f
                                    currentSec.value = 0
                                    if (burnOnRead && !burned.value && onBurnAfterListen != null) {
                                        burned.value = true
                                        onBurnAfterListen()
                                    }
                                }
                                start()
                            }
                            isPlaying.value = true
                            hasStartedPlaying.value = true
                        } catch (_: Exception) {
                            // player.value is assigned only after apply finishes, so on failure it
                            // still differs from fresh and the half-built player is released.
                            if (player.value !== fresh) fresh?.release()
                            // File not ready or inaccessible
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (isPlaying.value) PhantomIcons.pause else PhantomIcons.play,
                contentDescription = stringResource(if (isPlaying.value) R.string.cd_pause else R.string.cd_play),
                modifier = Modifier.size(20.dp),
                tint = colors.onSurface.copy(alpha = 0.85f),
            )
            PlaceholderWord(stringResource(if (isPlaying.value) R.string.cd_pause else R.string.cd_play), colors.onSurface.copy(alpha = 0.85f))
        }

        // Waveform
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .height(maxBarH.dp),
        ) {
            val availableWidth = maxWidth
            // Counts how many bar-plus-gap slots fit; e.g. 200 dp gives (200+1.5)/3.5 = 57.6, so
            // 57 bars, clamped to 8..200.
            val peakCount = ((availableWidth.value + barGap) / (barWidth + barGap))
                .toInt()
                .coerceIn(8, 200)
            val displayPeaks = remember(waveform, peakCount) {
                if (waveform.size != peakCount) {
                    List(peakCount) { i ->
                        val srcIdx = (i.toFloat() / peakCount) * waveform.size
                        val lo = srcIdx.toInt().coerceIn(waveform.indices)
                        val hi = (lo + 1).coerceIn(waveform.indices)
                        val frac = srcIdx - lo
                        waveform[lo] * (1f - frac) + waveform[hi] * frac
                    }
                } else waveform
            }
            // Normalize to [0,1] for display
            val peaksMax = displayPeaks.maxOrNull() ?: 1f
            // Scales so the tallest bar reaches full height; an all-zero list is left unscaled.
            val normalizedDisplayPeaks = if (peaksMax > 0f) displayPeaks.map { it / peaksMax } else displayPeaks

            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(barGap.dp),
            ) {
                for (i in normalizedDisplayPeaks.indices) {
                    val linear = normalizedDisplayPeaks[i].coerceIn(0f, 1f)
                    // An exponent below 1 lifts quiet peaks; e.g. 0.25 becomes about 0.47, giving
                    // a 22.4 dp bar instead of 12.
                    val shaped = linear.toDouble().pow(0.55).toFloat()
                    val barH = max(maxBarH * shaped, minBarH)
                    val barProgress = i.toFloat() / peakCount
                    // A bar is filled when its start fraction is behind playback progress. Filling
                    // is shown only while playing, so a paused card shows all bars unfilled.
                    val isFilled = isPlaying.value && progress.floatValue > 0f && barProgress < progress.floatValue
                    Box(
                        modifier = Modifier
                            .width(barWidth.dp)
                            .height(barH.dp)
                            .clip(RoundedCornerShape(0.75.dp))
                            .background(
                                if (isFilled) colors.onSurface.copy(alpha = 0.9f)
                                else colors.onSurface.copy(alpha = 0.45f),
                            ),
                    )
                }
            }
        }

        // Timestamp
        Text(
            text = if (!isPlaying.value && progress.floatValue <= 0f) {
                // The total duration shows before playback and after the completion reset. Once
                // progress is non-zero, elapsed seconds show, including while paused.
                formatDuration(voice.duration)
            } else {
                formatDuration(currentSec.value)
            },
            color = colors.onSurface.copy(alpha = 0.55f),
            style = PhantomTypography.timestamp,
        )
    }
}
