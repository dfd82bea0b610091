/*
 * Builds an edit that writes address as given under PROXY_ADDRESS, with no parsing here.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setProxyAddressEdit(address: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.Keys.PROXY_ADDRESS] = address
}
