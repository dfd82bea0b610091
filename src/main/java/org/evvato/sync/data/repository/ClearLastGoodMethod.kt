/*
 * Removes the slot's string entry whose key is last_good_ followed by the slot, leaving other keys
 * untouched.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

internal fun MutablePreferences.clearLastGoodMethod(slot: String) {
    remove(PreferencesKeys.stringKey("last_good_$slot"))
}
