/*
 * Writes the given inbox queue id, overwriting any stored value without checking it first.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.ensureMyInboxQueueId(newId: String) =
    set(SettingsRepository.Keys.MY_INBOX_QUEUE_ID, newId)
