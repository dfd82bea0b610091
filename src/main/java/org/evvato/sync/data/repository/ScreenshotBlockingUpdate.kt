/*
 * Stores the captured enabled flag under the screenshot-blocking key each time it is invoked on a
 * mutable preferences object.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class ScreenshotBlockingUpdate(private val enabled: Boolean) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.SCREENSHOT_BLOCKING] = enabled
    }
}
