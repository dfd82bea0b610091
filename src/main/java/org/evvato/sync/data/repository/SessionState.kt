package org.evvato.sync.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the identity MODE only: [AppMode.GUEST] vs [AppMode.PRIMARY] vs
 * [AppMode.LOCKED]. Starts out as [AppMode.LOCKED].
 */
@Singleton
class SessionState @Inject constructor() {

    /**
     * Starts LOCKED, so isGuest and isPrimary both return false until setMode is called.
     */
    private val _appMode = MutableStateFlow(AppMode.LOCKED)
    val appMode: StateFlow<AppMode> = _appMode.asStateFlow()

    fun setMode(mode: AppMode) { _appMode.value = mode }

    /**
     * LOCKED counts as neither guest nor primary.
     */
    fun isGuest(): Boolean = _appMode.value == AppMode.GUEST

    fun isPrimary(): Boolean = _appMode.value == AppMode.PRIMARY
}
