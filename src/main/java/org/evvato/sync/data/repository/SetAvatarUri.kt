/*
 * Stores the avatar URI under its settings key, while a null URI removes the key so later reads
 * find nothing.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAvatarUri(uri: String?) {
    if (uri != null) set(SettingsRepository.Keys.AVATAR_URI, uri)
    else remove(SettingsRepository.Keys.AVATAR_URI)
}
