/*
 * Overwrites the user-id key with the captured id whenever invoked on mutable preferences.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class UserIdUpdate(private val id: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.USER_ID] = id
    }
}
