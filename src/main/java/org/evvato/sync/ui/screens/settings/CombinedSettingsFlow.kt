/*
 * Merges several nullable string flows into one flow that emits a five-element array of their
 * latest values.
 */
package org.evvato.sync.ui.screens.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class CombinedSettingsFlow(private val flows: Array<Flow<String?>>) : Flow<Array<String?>> {
    override suspend fun collect(collector: FlowCollector<Array<String?>>) {
        // combine waits until every source has emitted at least once, then emits again on each new
        // value from any source.
        combine(*flows) { args ->
            arrayOf<String?>(
                args[0],
                args[1],
                args[2],
                args[3],
                args[4]
            )
        }.collect(collector)
    }
}
