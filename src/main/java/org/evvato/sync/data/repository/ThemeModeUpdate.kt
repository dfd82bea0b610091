/*
 * Sets the theme-mode key to the captured string whenever invoked with a mutable preferences
 * object.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class ThemeModeUpdate(private val mode: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.THEME_MODE] = mode
    }
}
