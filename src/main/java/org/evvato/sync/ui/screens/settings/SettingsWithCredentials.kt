/*
 * Copies a settings state, setting the conduit URL from the pair's first and the username from its
 * second.
 */
package org.evvato.sync.ui.screens.settings

internal fun withCredentials(base: SettingsViewModel.State, pair: Pair<String, String>) = base.copy(
    conduitUrl = pair.first,
    conduitUsername = pair.second
)
