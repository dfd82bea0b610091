/*
 * Drives a three-step keypad flow that collects a primary, a guest and a duress PIN, each typed
 * twice, and then finishes device setup. Digit, backspace and clear calls update the observable
 * State, and a fourth digit hands the PIN to handlePinComplete, which stores it as a first entry,
 * checks the confirmation or advances the step. Once the third PIN is confirmed,
 * finalizeRegistration saves the PINs and registers with SyncApi when pending data exists. It then
 * writes the settings flags, sets the session mode and connects the websocket before calling
 * onComplete. The two earlier PINs are kept in private fields outside State.
 */
package org.evvato.sync.ui.screens.pd

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.evvato.sync.crypto.pin.PinManager
import org.evvato.sync.data.repository.AppMode
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.PreKeyDto
import org.evvato.sync.network.api.dto.RegisterRequest
import org.evvato.sync.network.ws.WsManager

@HiltViewModel
class PDSetupViewModel @Inject constructor(
    private val pinManager: PinManager,
    private val settingsRepository: SettingsRepository,
    private val authRepository: AuthRepository,
    private val api: SyncApi,
    private val wsManager: WsManager,
    private val sessionState: SessionState
) : ViewModel() {

    companion object {
        private const val TAG = "PDSetupVM"
    }

    /**
     * currentStep 0, 1 and 2 select the primary, guest and duress PIN. isConfirming is true while
     * the second entry of the same PIN is typed, and firstEntry holds the first entry for
     * comparison.
     */
    data class State(
        val currentStep: Int = 0,
        val isConfirming: Boolean = false,
        val isRegistering: Boolean = false,
        val pin: String = "",
        val firstEntry: String = "",
        val error: String? = null,
        val shakeTimestamp: Long = 0L
    )

    private val _state = MutableStateFlow(State())
    val state = _state.asStateFlow()

    /**
     * Kept here because each step replaces State with a fresh instance. Steps 1 and 2 compare
     * against these values, and finalizeRegistration reads both.
     */
    private var primaryPin: String? = null
    private var guestPin: String? = null

    /**
     * Input is ignored once four digits are held, so extra taps during the 300 ms pause do nothing
     * until pin is cleared. Any accepted digit also clears a shown error.
     */
    fun onDigit(digit: Int, onComplete: () -> Unit) {
        val s = _state.value
        if (s.pin.length < 4 && !s.isRegistering) {
            val newPin = s.pin + digit
            _state.value = s.copy(pin = newPin, error = null)

            if (newPin.length == 4) {
                handlePinComplete(newPin, onComplete)
            }
        }
    }

    fun onBackspace() {
        val s = _state.value
        if (s.pin.isNotEmpty() && !s.isRegistering) {
            _state.value = s.copy(pin = s.pin.dropLast(1), error = null)
        }
    }

    fun onClear() {
        if (!_state.value.isRegistering) {
            _state.value = _state.value.copy(pin = "", error = null)
        }
    }

    private fun handlePinComplete(pin: String, onComplete: () -> Unit) {
        val s = _state.value

        // On the first entry of a PIN, the keypad clears after a short pause and the entry is
        // kept. For example, typing 1234 at step 0 gives isConfirming = true, firstEntry = "1234"
        // and pin = "".
        if (!s.isConfirming) {
            viewModelScope.launch {
                delay(300)
                _state.value = s.copy(isConfirming = true, pin = "", firstEntry = pin)
            }
            return
        }

        // A mismatch restarts only the current step, and PINs accepted in earlier steps stay in
        // their fields.
        if (pin != s.firstEntry) {
            triggerError("PINs don't match")
            return
        }

        // Reaching here means the entry was confirmed. A new State resets isConfirming,
        // firstEntry, error and shakeTimestamp for the next step.
        when (s.currentStep) {
            0 -> {
                primaryPin = pin
                viewModelScope.launch {
                    delay(300)
                    _state.value = State(currentStep = 1)
                }
            }
            1 -> {
                if (pin == primaryPin) {
                    triggerError("Must be different from Primary PIN")
                    return
                }
                guestPin = pin
                viewModelScope.launch {
                    delay(300)
                    _state.value = State(currentStep = 2)
                }
            }
            2 -> {
                // With primary 1111 and guest 2222, a duress PIN of either value is rejected,
                // while 3333 goes on to registration.
                if (pin == primaryPin || pin == guestPin) {
                    triggerError("Must be different from other PINs")
                    return
                }
                finalizeRegistration(pin, onComplete)
            }
        }
    }

    /**
     * Runs only after the third PIN is confirmed. If the pending registration is missing and no
     * account was restored, the error resets confirmation and nothing is saved or sent.
     */
    private fun finalizeRegistration(duressPin: String, onComplete: () -> Unit) {
        val pending = authRepository.pendingRegistration ?: run {
            // A restored backup brought the registered account back: only the PINs are new here.
            if (authRepository.isLoggedIn) viewModelScope.launch {
                delay(300)
                pinManager.setupPins(primaryPin!!, guestPin!!, duressPin)
                settingsRepository.setOnboardingDone(true)
                settingsRepository.setPdSetupDone(true)
                settingsRepository.setPinSetupDone(true)
                sessionState.setMode(AppMode.PRIMARY)
                wsManager.connect()
                onComplete()
            } else triggerError("Registration data lost — restart setup")
            return
        }

        viewModelScope.launch {
            delay(300)

            // Save PINs to device
            pinManager.setupPins(primaryPin!!, guestPin!!, duressPin)
            // isRegistering blocks onDigit, onBackspace and onClear while the server call runs.
            _state.value = _state.value.copy(isRegistering = true, pin = "", error = null)

            // Register with server using saved key material
            try {
                // Key material comes from the pending registration and the invite code from the
                // repository. Each pre-key maps one to one into a PreKeyDto.
                val response = api.register(
                    RegisterRequest(
                        code = authRepository.verifiedInviteCode,
                        nickname = pending.nickname,
                        identityKey = pending.identityKey,
                        signedPreKey = pending.signedPreKey,
                        signedPreKeySignature = pending.signedPreKeySignature,
                        signedPreKeyId = pending.signedPreKeyId,
                        preKeys = pending.preKeys.map { PreKeyDto(it.keyId, it.publicKey) },
                        registrationId = pending.registrationId
                    )
                )

                // Persist server-issued credentials
                authRepository.authToken = response.authToken
                // After this, a later call finds no pending data and takes the branch at the top
                // of this method.
                authRepository.pendingRegistration = null
                settingsRepository.setUserId(response.userId)
                settingsRepository.setRegistrationId(pending.registrationId)
                settingsRepository.setNickname(pending.nickname)
                // An avatar is stored only if the pending registration carries one.
                pending.avatarUri?.let { settingsRepository.setAvatarUri(it) }
                settingsRepository.setOnboardingDone(true)
                settingsRepository.setPdSetupDone(true)
                settingsRepository.setPinSetupDone(true)
                // The primary PIN was just set, so the session opens as after a primary unlock.
                sessionState.setMode(AppMode.PRIMARY)

                Log.d(TAG, "Registration complete: userId=${response.userId}")
                wsManager.connect()
                onComplete()
            } catch (e: Exception) {
                Log.e(TAG, "Server registration failed", e)
                _state.value = _state.value.copy(
                    isRegistering = false,
                    error = e.message ?: "Registration failed"
                )
            }
        }
    }

    /**
     * Clears the entry and confirmation, so the user restarts the current PIN from its first
     * entry. shakeTimestamp changes on every call, so even a repeated message yields a state
     * unequal to the last one, which StateFlow would otherwise not emit.
     */
    private fun triggerError(msg: String) {
        _state.value = _state.value.copy(
            error = msg,
            shakeTimestamp = System.currentTimeMillis(),
            isConfirming = false,
            pin = "",
            firstEntry = ""
        )
    }
}
