package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

// Stored per slot as "<methodId>:<epoch millis>", the form SettingsRepository.getLastGoodMethodId reads.
internal fun setLastGoodMethodEdit(slot: String, methodId: String): suspend (MutablePreferences) -> Unit = {
    it.set(PreferencesKeys.stringKey("last_good_$slot"), "$methodId:${System.currentTimeMillis()}")
}
