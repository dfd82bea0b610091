package org.evvato.sync.ui.screens.settings

/**
 * Expects combineFlags order; the fourth value must be a Long, not Int.
 */
internal fun withFlags(base: SettingsViewModel.State, vals: Array<Any?>) = base.copy(
    blockScreenshots = vals[0] as Boolean,
    maintainBgConnection = vals[1] as Boolean,
    autoStartOnBoot = vals[2] as Boolean,
    autoLockDelaySeconds = vals[3] as Long
)
