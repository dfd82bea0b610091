/*
 * Keeps the profile-setup form as a StateFlow of immutable State snapshots and turns it into a
 * pending registration. Each nickname edit is filtered and capitalised. prepareAndProceed then
 * generates registration keys on viewModelScope, stores them with the nickname and avatar in
 * AuthRepository.pendingRegistration, and calls the success callback. A failure is logged and
 * shown through the error field instead of being thrown.
 */
package org.evvato.sync.ui.screens.auth

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.evvato.sync.crypto.signal.KeyGenerator
import org.evvato.sync.data.repository.AuthRepository

@HiltViewModel
class SetupViewModel @Inject constructor(
    private val keyGenerator: KeyGenerator,
    private val authRepository: AuthRepository
) : ViewModel() {

    companion object { private const val TAG = "SetupVM" }

    /**
     * Each update replaces the whole snapshot via copy. Editing the nickname or starting key
     * generation clears error.
     */
    data class State(
        val nickname: String = "",
        val avatarUri: String? = null,    // URI выбранного фото
        val publicKey: String? = null,
        val isGeneratingKeys: Boolean = false,
        val error: String? = null
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Disallowed characters are dropped instead of rejecting the input, and the result is capped
     * at 24 characters. For example, "ab c!d" becomes "abcd" and then "Abcd".
     */
    fun onNicknameChange(name: String) {
        // Разрешаем только [A-Za-z0-9_-]
        val filtered = name.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' }.take(24)
        // Делаем первую букву заглавной
        val capitalized = if (filtered.isNotEmpty() && filtered[0] in 'a'..'z') 
            filtered[0].uppercaseChar() + filtered.substring(1) else filtered
        _state.value = _state.value.copy(nickname = capitalized, error = null)
    }

    fun onAvatarChanged(uri: String) {
        _state.value = _state.value.copy(avatarUri = uri)
    }

    /**
     * Генерация Signal Protocol ключей и сохранение ожидающей регистрации.
     */
    fun prepareAndProceed(onSuccess: () -> Unit) {
        // Names shorter than two characters are ignored silently: no coroutine starts and no error
        // is set.
        val nick = _state.value.nickname.trim()
        if (nick.length < 2) return

        viewModelScope.launch {
            try {
                _state.value = _state.value.copy(isGeneratingKeys = true, error = null)

                // Генерация всех Signal Protocol ключей
                val keys = keyGenerator.generateRegistrationKeys()

                // Сохраняем сгенерированный ключ в состоянии
                _state.value = _state.value.copy(
                    publicKey = keys.identityKey,
                    isGeneratingKeys = false
                )

                // Сохраняем PendingRegistration
                authRepository.pendingRegistration =
                    AuthRepository.PendingRegistration(
                        nickname               = nick,
                        avatarUri              = _state.value.avatarUri,
                        identityKey            = keys.identityKey,
                        signedPreKey           = keys.signedPreKey,
                        signedPreKeySignature  = keys.signedPreKeySignature,
                        signedPreKeyId         = keys.signedPreKeyId,
                        preKeys                = keys.preKeys.map {
                            // Each prekey is reduced to its id and public key for the repository
                            // DTO.
                            AuthRepository.PreKeyPublicDto(it.keyId, it.publicKey)
                        },
                        registrationId         = keys.registrationId
                    )

                Log.d(TAG, "Keys generated, pending registration stored")
                // Runs only after pendingRegistration is set, so the next screen can read it. An
                // exception thrown by onSuccess is also caught below and reported as a
                // key-generation error.
                onSuccess()

            } catch (e: Exception) {
                Log.e(TAG, "Key generation failed", e)
                // Resets isGeneratingKeys so the UI leaves its progress state. The fallback text
                // covers exceptions whose message is null.
                _state.value = _state.value.copy(
                    isGeneratingKeys = false,
                    error            = e.message ?: "Key generation failed"
                )
            }
        }
    }
}
