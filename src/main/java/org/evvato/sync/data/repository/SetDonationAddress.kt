/*
 * Stores the donation address under its settings key.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDonationAddress(value: String?) {
    if (value != null) {
        set(SettingsRepository.Keys.DONATION_ADDRESS, value)
    } else {
        // A null value deletes the key rather than storing a placeholder, so later reads see it as
        // absent.
        remove(SettingsRepository.Keys.DONATION_ADDRESS)
    }
}
