/*
 * Stores the chosen language string unchanged under the language key, replacing the old one.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLanguage(lang: String) = set(SettingsRepository.Keys.LANGUAGE, lang)
