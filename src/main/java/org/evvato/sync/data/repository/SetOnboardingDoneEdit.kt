/*
 * Builds a preferences edit storing done under ONBOARDING_DONE, so false is written rather than
 * removed.
 */
package org.evvato.sync.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setOnboardingDoneEdit(done: Boolean): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.Keys.ONBOARDING_DONE] = done
}
