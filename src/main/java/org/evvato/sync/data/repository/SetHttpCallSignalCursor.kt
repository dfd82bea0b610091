/*
 * Saves the call-signal cursor string as given, simply replacing the previously stored one.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setHttpCallSignalCursor(cursor: String) =
    set(SettingsRepository.Keys.HTTP_CALL_SIGNAL_CURSOR, cursor)
