/*
 * Turns a flow of app modes into a flow of booleans that is true exactly when the emitted mode is
 * PRIMARY.
 */
package org.evvato.sync.ui.screens.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.evvato.sync.data.repository.AppMode

class PrimaryModeFlow(private val flow: Flow<AppMode>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(object : FlowCollector<AppMode> {
            override suspend fun emit(value: AppMode) {
                collector.emit(value == AppMode.PRIMARY)
            }
        })
    }
}
