/*
 * Writes the captured mode string unchanged to the sound-mode key, with no check on its value.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class SoundModeUpdate(private val mode: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.SOUND_MODE] = mode
    }
}
