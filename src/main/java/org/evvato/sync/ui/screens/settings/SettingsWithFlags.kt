/*
 * Copies a settings state with four values read by index, matching combineFlags' order; null or
 * mistyped elements throw.
 */
package org.evvato.sync.ui.screens.settings

internal fun withFlags(base: SettingsViewModel.State, vals: Array<Any?>) = base.copy(
    screenshotBlocking = vals[0] as Boolean,
    backgroundConnection = vals[1] as Boolean,
    bootStart = vals[2] as Boolean,
    appLockDelayMs = vals[3] as Long
)
