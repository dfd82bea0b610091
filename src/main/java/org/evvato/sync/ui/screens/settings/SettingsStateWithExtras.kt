/*
 * Copies a settings state with five values read by position from an untyped array; a cast throws
 * on null, a wrong type or a shorter array.
 */
package org.evvato.sync.ui.screens.settings

internal fun withExtras(base: SettingsViewModel.State, extras: Array<Any?>) = base.copy(
    snapshotRetention = extras[0] as String,
    autoMediaDownload = extras[1] as Boolean,
    outgoingReadReceipts = extras[2] as String,
    incomingReadReceipts = extras[3] as String,
    discoveryScope = extras[4] as String
)
