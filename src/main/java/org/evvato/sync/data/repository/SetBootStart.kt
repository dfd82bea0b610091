/*
 * Records whether start-at-boot is enabled, replacing whatever value was stored before.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setBootStart(enabled: Boolean) = set(SettingsRepository.Keys.BOOT_START, enabled)
