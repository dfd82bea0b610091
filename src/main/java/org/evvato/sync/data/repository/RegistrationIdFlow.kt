/*
 * Maps each preferences snapshot to its stored registration ID, emitting null when the key is
 * absent.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Exposes the locally-stored registration ID. */
class RegistrationIdFlow(private val flow: Flow<Preferences>) : Flow<Int?> {
	override suspend fun collect(collector: FlowCollector<Int?>) {
		// No deduplication: unrelated preference changes re-emit the same ID.
		flow.collect { prefs -> collector.emit(prefs[SettingsRepository.Keys.REGISTRATION_ID]) }
	}
}
