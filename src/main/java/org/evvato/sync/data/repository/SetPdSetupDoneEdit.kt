/*
 * The returned lambda writes done under PD_SETUP_DONE, replacing any earlier value there.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setPdSetupDoneEdit(done: Boolean): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.Keys.PD_SETUP_DONE] = done
}
