/*
 * Builds the settings state from five string values plus a donation string, turning a null first
 * value into an empty string.
 */
package org.evvato.sync.ui.screens.settings

class StateAssembler {
    suspend fun assemble(values: Array<String?>, donation: String): SettingsViewModel.State {
        return SettingsViewModel.State(
            values[0] ?: "",
            values[1],
            values[2] as String,
            values[3] as String,
            values[4],
            donation,
        )
    }
}
