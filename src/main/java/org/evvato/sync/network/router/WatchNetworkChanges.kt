package org.evvato.sync.network.router

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.isActive

/**
 * Triggers an immediate probe on every network change.
 *
 * The `drop(1)` skips the initial seed read.
 */
suspend fun DetectorImpl.watchNetworkChanges(scope: CoroutineScope) {
    // distinctUntilChanged skips repeated generations, so one network change triggers one probe; a
    // cancelled scope ends collection without probing.
    networkMonitor.networkGeneration
        .drop(1)
        .distinctUntilChanged()
        .collect { gen ->
            if (!scope.isActive) return@collect
            runProbeSafely("network-change gen=$gen")
        }
}
