/*
 * Saves the message cursor string as given, simply replacing the previously stored one.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setHttpMessageCursor(cursor: String) =
    set(SettingsRepository.Keys.HTTP_MESSAGE_CURSOR, cursor)
