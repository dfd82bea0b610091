/*
 * Empties every entry in this mutable preferences snapshot, not just one key.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearPreferences() = clear()
