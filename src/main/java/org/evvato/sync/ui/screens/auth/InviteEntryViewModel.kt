/*
 * Holds the invite-code entry state and checks a nine-character code against the server. Raw input
 * arrives through onCodeChange, which also clears any earlier error. verify then adds the "PH-"
 * prefix and calls verifyInvite. It stores the full code in AuthRepository only when the invite is
 * valid and active; otherwise it puts a localized error into state.
 */
package org.evvato.sync.ui.screens.auth

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.evvato.sync.R
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.VerifyInviteRequest

@HiltViewModel
class InviteEntryViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val api: SyncApi,
    private val authRepository: AuthRepository,
) : ViewModel() {

    data class State(
        /** Code without separators and without the "PH-" prefix. */
        val code: String = "",
        val isLoading: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun onCodeChange(digits: String) {
        _state.value = _state.value.copy(code = digits, error = null)
    }

    fun verify(onSuccess: () -> Unit) {
        val raw = _state.value.code
        // Any length other than nine returns silently without touching isLoading or error; for
        // example, an eight-character code does nothing.
        if (raw.length != 9) return

        val fullCode = "PH-$raw"

        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val response = api.verifyInvite(VerifyInviteRequest(fullCode))
                // Only a valid, active invite succeeds. A valid but used invite gets its own
                // message, and every other response, including valid with any other status, gets
                // the invalid message.
                if (response.valid && response.status == "active") {
                    // The code is stored before onSuccess runs, so whatever onSuccess triggers
                    // already finds it in the repository.
                    authRepository.verifiedInviteCode = fullCode
                    // On success isLoading is left true, because no step on this path resets it.
                    onSuccess()
                } else if (response.valid && response.status == "used") {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = appContext.getString(R.string.error_invite_used),
                    )
                } else {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = appContext.getString(R.string.error_invite_invalid),
                    )
                }
            } catch (e: Exception) {
                // The exception's own message is shown when present; the generic connection text
                // is used only when that message is null.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = e.message ?: appContext.getString(R.string.error_connection_failed),
                )
            }
        }
    }
}
