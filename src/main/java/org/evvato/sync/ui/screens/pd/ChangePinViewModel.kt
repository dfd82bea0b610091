package org.evvato.sync.ui.screens.pd

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.evvato.sync.crypto.pin.PinManager

/**
 * Change-PIN flow — three independent PINs.
 *
 * Stages:
 *  - VERIFY_CURRENT   one PIN; must be the current primary PIN.
 *  - NEW_PRIMARY      enter twice
 *  - NEW_GUEST        enter twice
 *  - NEW_DURESS       enter twice — the duress PIN is user-chosen, not forced
 *  - DONE             setupPins() committed
 *
 * Validation rules:
 *  - The new three PINs must all differ from each other.
 *  - A new PIN must not match any of the current PINs.
 *
 * `pinManager.setupPins(primary, guest, duress)` is the canonical write.
 */
@HiltViewModel
class ChangePinViewModel @Inject constructor(
    private val pinManager: PinManager,
) : ViewModel() {

    companion object {
        const val PIN_LENGTH = 4
    }

    enum class Stage { VERIFY_CURRENT, NEW_PRIMARY, NEW_GUEST, NEW_DURESS, DONE }

    data class State(
        val stage: Stage = Stage.VERIFY_CURRENT,
        val isConfirming: Boolean = false,
        val pin: String = "",
        val firstEntry: String = "",
        val busy: Boolean = false,
        val committing: Boolean = false,
        val error: ErrorKind? = null,
        val shakeTimestamp: Long = 0L,
    )

    enum class ErrorKind { CURRENT_WRONG, NOT_DIFFERENT, REUSES_CURRENT, MISMATCH }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun onDigit(digit: Int) {
        val s = _state.value
        if (s.busy || s.committing || s.stage == Stage.DONE) return
        // A full PIN blocks further digits. This also holds input during the advance delay,
        // because the completed PIN stays in state until the next stage starts.
        if (s.pin.length >= PIN_LENGTH) return
        val next = s.pin + digit
        _state.value = s.copy(pin = next, error = null)
        // Fires once per entry, on the digit that brings the length to exactly PIN_LENGTH.
        if (next.length == PIN_LENGTH) handleComplete(next)
    }

    fun onBackspace() {
        val s = _state.value
        if (s.busy || s.committing || s.stage == Stage.DONE) return
        if (s.pin.isNotEmpty()) _state.value = s.copy(pin = s.pin.dropLast(1), error = null)
    }

    fun onClear() {
        val s = _state.value
        if (s.busy || s.committing || s.stage == Stage.DONE) return
        _state.value = s.copy(pin = "", error = null)
    }

    private fun handleComplete(pin: String) {
        when (_state.value.stage) {
            Stage.VERIFY_CURRENT -> verifyCurrent(pin)
            Stage.NEW_PRIMARY, Stage.NEW_GUEST, Stage.NEW_DURESS -> {
                if (!_state.value.isConfirming) handleNewFirstEntry(pin) else handleConfirm(pin)
            }
            Stage.DONE -> Unit
        }
    }

    private fun verifyCurrent(pin: String) {
        // busy blocks digits while verifyPin runs. The fresh State on success and shake() on
        // failure both clear it.
        _state.value = _state.value.copy(busy = true)
        viewModelScope.launch {
            val role = withContext(Dispatchers.Default) { pinManager.verifyPin(pin) }
            if (role == PinManager.PinRole.PRIMARY) {
                // A fresh State also drops busy and any leftover digits, so NEW_PRIMARY starts
                // empty and unconfirmed.
                _state.value = State(stage = Stage.NEW_PRIMARY)
            } else {
                shake(ErrorKind.CURRENT_WRONG)
            }
        }
    }

    /** Buffered new-primary so the confirm step can pass it to setupPins. */
    private var newPrimary: String? = null
    private var newGuest: String? = null

    private fun handleNewFirstEntry(pin: String) {
        val s = _state.value

        // In-screen duplicate guard: reject a PIN already chosen for an
        // earlier stage so the user can try another PIN.
        val dup = when (s.stage) {
            // Primary is the first new PIN, so there is nothing earlier in this flow to collide
            // with.
            Stage.NEW_PRIMARY -> false
            Stage.NEW_GUEST   -> pin == newPrimary
            Stage.NEW_DURESS  -> pin == newPrimary || pin == newGuest
            else -> false
        }
        if (dup) {
            shake(ErrorKind.NOT_DIFFERENT)
            return
        }

        // Reject a PIN that matches any of the current PINs.
        _state.value = s.copy(busy = true)
        viewModelScope.launch {
            val reuse = withContext(Dispatchers.Default) {
                // Any non-null role means the PIN matches one of the current PINs, not just the
                // primary, so all roles count as reuse.
                pinManager.verifyPin(pin) != null
            }
            if (reuse) {
                shake(ErrorKind.REUSES_CURRENT)
            } else {
                _state.value = _state.value.copy(
                    isConfirming = true, pin = "", firstEntry = pin,
                    busy = false, error = null,
                )
            }
        }
    }

    private fun handleConfirm(pin: String) {
        val s = _state.value
        // On a mismatch, shake() clears isConfirming and firstEntry, so the user re-enters the
        // first entry for the same stage.
        if (pin != s.firstEntry) { shake(ErrorKind.MISMATCH); return }
        when (s.stage) {
            Stage.NEW_PRIMARY -> {
                newPrimary = pin
                advanceTo(Stage.NEW_GUEST)
            }
            Stage.NEW_GUEST -> {
                newGuest = pin
                advanceTo(Stage.NEW_DURESS)
            }
            Stage.NEW_DURESS -> finalize(pin)
            else -> Unit
        }
    }

    private fun advanceTo(next: Stage) {
        viewModelScope.launch {
            // The 150 ms pause keeps the completed confirm PIN on screen before the next stage
            // replaces the state.
            delay(150)
            _state.value = State(stage = next)
        }
    }

    private fun finalize(newDuress: String) {
        val primary = newPrimary
        val guest   = newGuest
        // Reached only if the earlier stages were skipped. In that case the flow restarts from
        // NEW_PRIMARY rather than committing a partial set.
        if (primary == null || guest == null) { resetToStart(ErrorKind.MISMATCH); return }
        // committing blocks all input until setupPins returns.
        _state.value = _state.value.copy(committing = true, pin = "", error = null)
        viewModelScope.launch {
            val ok = withContext(Dispatchers.Default) {
                try {
                    pinManager.setupPins(primary, guest, newDuress)
                    true
                } catch (e: Exception) {
                    false
                }
            }
            // Clear buffered PIN chars regardless of outcome.
            newPrimary = null
            newGuest = null
            if (ok) {
                _state.value = State(stage = Stage.DONE)
            } else {
                // Bounce the user back to the start rather than silently
                // leaving the old set in place.
                resetToStart(ErrorKind.NOT_DIFFERENT)
            }
        }
    }

    /**
     * shakeTimestamp changes on every call, so the same error kind twice in a row still gives the
     * UI a new value to react to.
     */
    private fun shake(k: ErrorKind) {
        _state.value = _state.value.copy(
            pin = "", isConfirming = false, firstEntry = "", error = k,
            busy = false, shakeTimestamp = System.currentTimeMillis(),
        )
    }

    private fun resetToStart(k: ErrorKind) {
        newPrimary = null
        newGuest = null
        // This restarts at NEW_PRIMARY, not VERIFY_CURRENT, because the current PIN was already
        // verified in this session.
        _state.value = State(
            stage = Stage.NEW_PRIMARY, error = k,
            shakeTimestamp = System.currentTimeMillis(),
        )
    }
}
