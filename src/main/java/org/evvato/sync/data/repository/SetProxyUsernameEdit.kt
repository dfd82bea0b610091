/*
 * The returned lambda stores value unchanged under PROXY_USERNAME when applied to
 * MutablePreferences.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setProxyUsernameEdit(value: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.Keys.PROXY_USERNAME] = value
}
