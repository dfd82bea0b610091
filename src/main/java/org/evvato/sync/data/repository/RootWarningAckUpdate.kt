/*
 * Writes the Boolean captured at construction into the root-warning acknowledgement key whenever
 * invoked on mutable preferences.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class RootWarningAckUpdate(private val value: Boolean) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.ROOT_WARNING_ACK] = value
    }
}
