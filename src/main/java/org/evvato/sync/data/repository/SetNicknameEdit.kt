/*
 * Builds a preferences edit that overwrites NICKNAME with the given name when run.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setNicknameEdit(name: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.Keys.NICKNAME] = name
}
