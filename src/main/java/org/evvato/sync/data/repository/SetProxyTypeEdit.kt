/*
 * Builds an edit writing type as given under PROXY_TYPE, replacing any earlier entry.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setProxyTypeEdit(type: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.Keys.PROXY_TYPE] = type
}
