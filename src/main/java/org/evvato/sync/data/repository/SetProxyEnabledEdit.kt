/*
 * Builds an edit storing the enabled flag under PROXY_ENABLED, overwriting whatever value was
 * there.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setProxyEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.Keys.PROXY_ENABLED] = enabled
}
