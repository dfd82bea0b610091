/*
 * Runs the lock screen's PIN entry. It gathers digits into a four-digit PIN, checks it with
 * PinManager, and then either unlocks by role (primary, guest or duress) or handles a failure. All
 * state the screen sees is one State held in a StateFlow, and each action replaces it with a copy.
 * The failed-attempt count is read from settingsRepository at construction and written back on
 * every failure. Wrong PINs bring growing cooldowns, and the fifth one starts a full wipe. Unlock
 * and wipe paths end with resetState followed by the caller's onUnlock.
 */
package org.evvato.sync.ui.screens.lock

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.evvato.sync.crypto.pin.DuressWiper
import org.evvato.sync.crypto.pin.PinManager
import org.evvato.sync.data.repository.AppMode
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.data.repository.SettingsRepository

@HiltViewModel
class LockScreenViewModel @Inject constructor(
    private val pinManager: PinManager,
    private val duressWiper: DuressWiper,
    private val settingsRepository: SettingsRepository,
    private val sessionState: SessionState,
) : ViewModel() {

    companion object {
        private const val TAG = "LockScreenVM"
        private const val PIN_LENGTH = 4
        private const val MAX_FREE_ATTEMPTS = 2 // After 2 failed attempts, cooldown kicks in
        private const val MAX_WIPE_ATTEMPTS = 5 // After 5 failed attempts, full wipe
        /**
         * Indexed by attempts minus MAX_FREE_ATTEMPTS: attempt 2 gives 30, 3 gives 60, 4 gives
         * 120.
         */
        private val COOLDOWN_SCHEDULE_SEC = intArrayOf(30, 60, 120) // cooldown after 2nd, 3rd, 4th attempts
    }

    enum class PinResult { SUCCESS, FAILURE }

    /**
     * shakeTimestamp is set to the current time on each failure, so two failures in a row still
     * produce different values.
     */
    data class State(
        val pin: String = "",
        val error: String? = null,
        val attempts: Int = 0,
        val cooldownSeconds: Int = 0,
        val shakeTimestamp: Long = 0L,
        val isWiping: Boolean = false,
        val pinResult: PinResult? = null,
    )

    /**
     * Seeding attempts from the stored count means a new ViewModel carries on from earlier
     * failures instead of starting at zero.
     */
    private val _state = MutableStateFlow(State(attempts = settingsRepository.pinAttempts))
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Holds the one running countdown. startCooldown replaces it and resetState cancels it.
     */
    private var cooldownJob: Job? = null

    fun onDigit(digit: Int, onUnlock: () -> Unit) {
        val current = _state.value
        // Digits are dropped once four are entered or while a cooldown is active, so a fifth tap
        // does nothing.
        if (current.pin.length >= PIN_LENGTH || current.cooldownSeconds > 0) return

        val newPin = current.pin + digit.toString()
        _state.value = current.copy(pin = newPin, error = null)

        // Verification starts by itself on the fourth digit. The PIN stays in state until a
        // failure or resetState clears it.
        if (newPin.length == PIN_LENGTH) {
            verifyPin(newPin, onUnlock)
        }
    }

    fun onBackspace() {
        val current = _state.value
        // Backspace and clear are blocked during a cooldown, like digit entry.
        if (current.pin.isEmpty() || current.cooldownSeconds != 0) return
        _state.value = current.copy(pin = current.pin.dropLast(1), error = null)
    }

    fun onClear() {
        val current = _state.value
        if (current.cooldownSeconds != 0) return
        _state.value = current.copy(pin = "", error = null)
    }

    private fun verifyPin(pin: String, onUnlock: () -> Unit) {
        val role: PinManager.PinRole? = pinManager.verifyPin(pin)
        when (role) {
            PinManager.PinRole.PRIMARY -> {
                // If duressTriggered is set, the primary PIN gets only guest mode.
                val resolvedMode = if (settingsRepository.duressTriggered) {
                    AppMode.GUEST.also {
                        Log.d(TAG, "Primary PIN — duress was triggered, forcing guest mode")
                    }
                } else {
                    AppMode.PRIMARY.also { Log.d(TAG, "Primary PIN — full access") }
                }
                sessionState.setMode(resolvedMode)
                _state.value = _state.value.copy(pinResult = PinResult.SUCCESS)
                // pinResult stays SUCCESS for 300 ms before resetState clears it and onUnlock
                // runs.
                viewModelScope.launch {
                    delay(300)
                    resetState()
                    onUnlock()
                }
            }
            PinManager.PinRole.GUEST -> {
                Log.d(TAG, "Guest PIN — guest mode")
                sessionState.setMode(AppMode.GUEST)
                _state.value = _state.value.copy(pinResult = PinResult.SUCCESS)
                viewModelScope.launch {
                    delay(300)
                    resetState()
                    onUnlock()
                }
            }
            PinManager.PinRole.DURESS -> {
                Log.w(TAG, "Duress PIN — selective wipe + guest mode")
                // Unlike the other roles, the mode is set to GUEST only after the shielded wipe
                // finishes.
                _state.value = _state.value.copy(isWiping = true, pinResult = PinResult.SUCCESS)
                viewModelScope.launch {
                    delay(300)
                    // NonCancellable lets the wipe run to the end even if viewModelScope is
                    // cancelled while it is in progress.
                    withContext(NonCancellable) { duressWiper.wipeShielded() }
                    sessionState.setMode(AppMode.GUEST)
                    resetState()
                    onUnlock()
                }
            }
            null -> {
                // Wrong PIN
                handleWrongPin(onUnlock)
            }
        }
    }

    private fun handleWrongPin(onUnlock: () -> Unit) {
        // The count comes from state and is written back to settingsRepository before any
        // threshold check.
        val attempts = _state.value.attempts + 1
        settingsRepository.pinAttempts = attempts

        _state.value = _state.value.copy(
            pin = "",
            error = "wrong PIN",
            attempts = attempts,
            shakeTimestamp = System.currentTimeMillis(),
            pinResult = PinResult.FAILURE,
        )

        // After 5th failed attempt: full wipe
        if (attempts >= MAX_WIPE_ATTEMPTS) {
            Log.w(TAG, "Max attempts reached — initiating wipe")
            // isWiping is raised before the wipe coroutine starts. The return below skips the
            // cooldown.
            _state.value = _state.value.copy(isWiping = true)
            viewModelScope.launch {
                // A full wipe, where the duress path calls wipeShielded instead.
                withContext(NonCancellable) { duressWiper.wipe() }
                resetState()
                onUnlock()
            }
            return
        }

        // After 2nd+ wrong attempt: cooldown kicks in per schedule
        // attempts == 2 → first cooldown (30s)
        // attempts == 3 → second cooldown (60s)
        // attempts == 4 → third cooldown (120s)
        if (attempts >= MAX_FREE_ATTEMPTS) {
            // Example: attempts 3 gives index 1, which is 60 seconds. The clamp keeps higher
            // counts on the last entry, 120.
            val scheduleIndex = (attempts - MAX_FREE_ATTEMPTS)
                .coerceAtMost(COOLDOWN_SCHEDULE_SEC.lastIndex)
            startCooldown(COOLDOWN_SCHEDULE_SEC[scheduleIndex])
        }
    }

    private fun startCooldown(seconds: Int) {
        // Cancelling the old countdown stops two loops from both counting down cooldownSeconds.
        cooldownJob?.cancel()
        // Setting the value at once blocks input from this moment, before the first tick.
        _state.value = _state.value.copy(cooldownSeconds = seconds)
        cooldownJob = viewModelScope.launch {
            var remaining = seconds
            // Counts down once per second. At zero, onDigit, onBackspace and onClear accept input
            // again.
            while (remaining > 0) {
                delay(1000)
                remaining--
                _state.value = _state.value.copy(cooldownSeconds = remaining)
            }
        }
    }

    private fun resetState() {
        cooldownJob?.cancel()
        // The stored count is cleared as well, and State() resets attempts to 0, so the next lock
        // starts fresh.
        settingsRepository.pinAttempts = 0
        _state.value = State()
    }
}
