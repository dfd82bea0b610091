/*
 * Stores the app lock delay in milliseconds exactly as given, with no range check.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAppLockDelayMs(ms: Long) = set(SettingsRepository.Keys.APP_LOCK_DELAY_MS, ms)
