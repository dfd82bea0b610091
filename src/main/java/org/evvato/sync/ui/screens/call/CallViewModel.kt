/*
 * Exposes one call screen's state as StateFlows and forwards the user's actions to the call
 * manager. It maps the contact record and the call manager's call info into separate flows, each
 * with its own default. The saved contact id keys every contact lookup and is passed to startCall
 * along with the latest display name. A loop that runs for the ViewModel's lifetime recomputes the
 * elapsed seconds from the call info once per second.
 */
package org.evvato.sync.ui.screens.call

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.evvato.sync.call.CallManager
import org.evvato.sync.call.CallManager.CallState
import org.evvato.sync.data.repository.ContactRepository
import org.webrtc.EglBase
import org.webrtc.VideoTrack

@HiltViewModel
class CallViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    contactRepository: ContactRepository,
    private val callManager: CallManager,
) : ViewModel() {

    /**
     * With no saved "contactId", the empty string is used for every contact lookup and for
     * startCall.
     */
    val contactId: String = savedStateHandle["contactId"] ?: ""

    /**
     * Alias wins over nickname, and a missing contact yields "". Each stateIn keeps its upstream
     * collected for 5 s after the last subscriber leaves, so a short gap in collection does not
     * restart it.
     */
    val contactName: StateFlow<String> = contactRepository.observeById(contactId)
        .map { it?.alias ?: it?.nickname ?: "" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    val contactAvatarUri: StateFlow<String?> = contactRepository.observeById(contactId)
        .map { it?.avatarUri }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val contactShielded: StateFlow<Boolean> = contactRepository.observeById(contactId)
        .map { it?.isShielded ?: false }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val contactDeleted: StateFlow<Boolean> = contactRepository.observeById(contactId)
        .map { it?.deleted ?: false }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val callState: StateFlow<CallState> = callManager.callInfo
        .map { it.state }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), CallState.IDLE)

    val isMuted: StateFlow<Boolean> = callManager.callInfo
        .map { it.isMuted }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val isSpeaker: StateFlow<Boolean> = callManager.callInfo
        .map { it.isSpeaker }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val isVideo: StateFlow<Boolean> = callManager.callInfo
        .map { it.isVideo }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Unlike the other flags, the camera reads as on until call info first arrives.
     */
    val isCameraOn: StateFlow<Boolean> = callManager.callInfo
        .map { it.isCameraOn }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    val remoteCameraOn: StateFlow<Boolean> = callManager.remoteCameraOn

    val localVideoTrack: StateFlow<VideoTrack?> = callManager.localVideoTrackFlow
    val remoteVideoTrack: StateFlow<VideoTrack?> = callManager.remoteVideoTrackFlow
    val eglBaseContext: StateFlow<EglBase.Context?> = callManager.eglBaseContextFlow

    private val _callDuration = MutableStateFlow(0)
    val callDuration: StateFlow<Int> = _callDuration.asStateFlow()

    init {
        // Updates the elapsed call time in seconds once per second
        viewModelScope.launch {
            while (true) {
                delay(1000)
                // Reads callInfo.value directly, so the timer works even when callState has no
                // collectors.
                val info = callManager.callInfo.value
                // Only an ACTIVE call with a positive start time counts; any other state resets
                // the timer to 0. For example, a start 12 500 ms ago gives 12, because integer
                // division truncates.
                if (info.state == CallState.ACTIVE && info.startTime > 0) {
                    _callDuration.value = ((System.currentTimeMillis() - info.startTime) / 1000).toInt()
                } else {
                    _callDuration.value = 0
                }
            }
        }
    }
    fun startCall(isVideo: Boolean = false) {
        // contactName.value stays "" until something has collected contactName, because
        // WhileSubscribed does not start the upstream before that.
        callManager.startCall(contactId, contactName.value, isVideo)
    }

    fun acceptCall() {
        callManager.acceptCall()
    }

    fun endCall() {
        callManager.endCall()
    }

    fun toggleMute() = callManager.toggleMute()

    fun toggleSpeaker() = callManager.toggleSpeaker()
    fun setSpeakerphoneOn(on: Boolean) = callManager.setSpeakerphoneOn(on)
    fun toggleCamera(on: Boolean) = callManager.toggleCamera(on)
    fun switchCamera() = callManager.switchCamera()

    /**
     * minimize and restore only delegate, so the call's lifetime stays with the call manager.
     */
    fun minimize() = callManager.minimize()
    fun restore() = callManager.restore()
}
