/*
 * Builds an edit storing regId as an Int under REGISTRATION_ID, overwriting any earlier value.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setRegistrationIdEdit(regId: Int): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.Keys.REGISTRATION_ID] = regId
}
