/*
 * Builds an edit that keeps port as the given String under PROXY_PORT, not converted to a number.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setProxyPortEdit(port: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.Keys.PROXY_PORT] = port
}
