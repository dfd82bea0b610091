/*
 * Maps a preferences stream to sound-mode strings; each collect subscribes upstream and routes
 * snapshots through SoundModeCollector for its default.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SoundModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SoundModeCollector(collector))
    }
}
