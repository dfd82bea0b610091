/*
 * The returned lambda writes value unchanged under PROXY_PASSWORD when a caller applies it.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setProxyPasswordEdit(value: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.Keys.PROXY_PASSWORD] = value
}
