package org.evvato.sync.audio

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import org.evvato.sync.R
import org.evvato.sync.data.repository.SettingsRepository

/**
 * Short in-app sounds from res/raw, honouring the sound mode setting: "sound" always plays,
 * "profile" plays when the ringer is normal, "vibration" and "silent" stay quiet.
 */
class SoundEffects @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settingsRepository: SettingsRepository,
) {
    /** The message sound, played once a message has been queued for sending. */
    suspend fun playMessageOut() {
        val audible = when (settingsRepository.soundMode.first()) {
            "sound" -> true
            "profile" -> (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode == AudioManager.RINGER_MODE_NORMAL
            else -> false
        }
        if (!audible) return
        try {
            MediaPlayer.create(context, R.raw.message_in)?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
        } catch (e: Exception) {
            Log.w("SoundEffects", "message sound failed: ${e.message}")
        }
    }
}
