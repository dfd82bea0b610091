/*
 * The returned lambda sets PIN_SETUP_DONE to done, and nothing changes until a caller runs it.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setPinSetupDoneEdit(done: Boolean): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.Keys.PIN_SETUP_DONE] = done
}
