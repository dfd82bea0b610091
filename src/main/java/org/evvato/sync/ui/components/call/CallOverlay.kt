package org.evvato.sync.ui.components.call

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.evvato.sync.call.CallManager
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.ui.components.permission.AppPermission
import org.evvato.sync.ui.components.permission.PermissionGate
import org.evvato.sync.ui.screens.call.CallActiveScreen
import org.evvato.sync.ui.screens.call.CallIncomingScreen
import org.evvato.sync.ui.screens.call.CallOutgoingScreen
import org.evvato.sync.ui.theme.PhantomWallpaper

/**
 * Full-screen call overlay (PhantomWallpaper) drawn over the rest of the UI.
 * Reacts to [CallManager.callInfo] and [CallManager.pendingOutgoing].
 *
 * Runs the permission gates for pending outgoing calls and for accepting
 * incoming calls. Hidden when the call is idle, ended or minimised.
 */
@Composable
fun CallOverlay(
    callManager: CallManager,
    contactRepository: ContactRepository,
) {
    val callInfo by callManager.callInfo.collectAsState()
    val pending by callManager.pendingOutgoing.collectAsState()
    val keyboard = LocalSoftwareKeyboardController.current

    // Dismiss the soft keyboard whenever a relevant call phase becomes active.
    LaunchedEffect(pending != null, callInfo.state, callInfo.isMinimized) {
        val shouldHide = pending != null
            || (callInfo.state != CallManager.CallState.ENDED &&
                callInfo.state != CallManager.CallState.IDLE &&
                !callInfo.isMinimized)
        // The empty else keeps this if an expression with both branches. The keyboard is never
        // shown again here when the overlay hides.
        if (shouldHide) keyboard?.hide() else {}
    }

    // Reset the "accept requested" marker on CallState transitions only,
    // not on every CallInfo change.
    var acceptRequested by remember(callInfo.state) { mutableStateOf(false) }

    // Outgoing flow: permissions are requested before the call is started.
    pending?.let { outgoing ->
        val camera = outgoing.isVideo
        // Make the two gates sequential: the CAMERA gate only opens
        // once the MICROPHONE gate has been granted.
        var micDone by remember(outgoing.contactId, outgoing.isVideo) { mutableStateOf(false) }
        PermissionGate(
            permission = AppPermission.MICROPHONE,
            onGranted = {
                micDone = true
                // Voice-only: mic granted is enough, start the call directly.
                // Video: CAMERA gate runs below and starts the call.
                if (!camera) callManager.startCall(outgoing.contactId, outgoing.contactName, false)
            },
            onCancel = { callManager.cancelPendingOutgoing() },
        )
        // When video is requested, the call starts only from the CAMERA gate, so a video call
        // never starts with the microphone alone.
        if (camera && micDone) {
            PermissionGate(
                permission = AppPermission.CAMERA,
                onGranted = { callManager.startCall(outgoing.contactId, outgoing.contactName, true) },
                onCancel = { callManager.cancelPendingOutgoing() },
            )
        }
        // Returning here means no call screen is drawn while an outgoing call waits on
        // permissions, and the incoming-accept gates below are skipped for that frame.
        return
    }

    // Accept is two-step: the incoming screen only sets acceptRequested, and acceptCall runs after
    // the permission gates grant. If the state leaves INCOMING first, the remember key on state
    // resets the flag, so no gate stays open.
    if (acceptRequested && callInfo.state == CallManager.CallState.INCOMING) {
        // For video calls we request MIC + CAMERA before acceptCall.
        // Reject → acceptRequested=false + endCall (discard the offer).
        val camera = callInfo.isVideo
        // Make the two gates sequential (same as outgoing):
        // if MIC is rejected/pending the CAMERA gate does not open.
        var micDone by remember { mutableStateOf(false) }
        PermissionGate(
            permission = AppPermission.MICROPHONE,
            onGranted = {
                micDone = true
                // Voice-only: mic is all we need, accept the call directly.
                if (!camera) {
                    // The flag is cleared before acceptCall so the gates are removed on
                    // recomposition, even if the state has not yet left INCOMING.
                    acceptRequested = false
                    callManager.acceptCall()
                }
            },
            onCancel = {
                acceptRequested = false
                callManager.endCall()
            },
        )
        // The CAMERA gate is composed only after the microphone grant, so a denied microphone ends
        // the call without any camera prompt.
        if (camera && micDone) {
            PermissionGate(
                permission = AppPermission.CAMERA,
                onGranted = {
                    acceptRequested = false
                    callManager.acceptCall()
                },
                onCancel = {
                    acceptRequested = false
                    callManager.endCall()
                },
            )
        }
    }

    // Use CallInfo.state (not acceptRequested) to gate the overlay itself.
    // Once endCall() drives this to ENDED/IDLE, the overlay disappears.
    if (callInfo.state == CallManager.CallState.IDLE || callInfo.state == CallManager.CallState.ENDED) {
        // ENDED and IDLE hide the overlay even while acceptRequested is still set, so after
        // endCall the overlay closes as soon as the state changes.
        return
    }
    // Minimised — hide the full-screen call UI.
    if (callInfo.isMinimized) return

    val remoteId = callInfo.remoteUserId
    // With no remote id there is nothing to look up or show, so no screen is drawn.
    if (remoteId.isEmpty()) return

    // The flow starts at null, so the first frames use the remote nickname and no avatar until the
    // repository emits.
    val contact by contactRepository.observeById(remoteId).collectAsStateWithLifecycle(initialValue = null)
    // Fallback chain: local alias → contact nickname → remote nickname.
    // We don't show the raw user_id.
    val contactName = contact?.alias ?: contact?.nickname ?: callInfo.remoteNickname
    val contactPhotoUrl = contact?.avatarUri
    // A missing contact counts as not shielded and not deleted.
    val shielded = contact?.isShielded == true
    val deleted = contact?.deleted == true

    val currentState = callInfo.state
    // Back minimises the call and never ends it, so the system back action cannot drop a live
    // call.
    BackHandler(enabled = true) { callManager.minimize() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            // Consume stray pointer events so the UI beneath
            // cannot receive taps.
            .pointerInput(Unit) { detectTapGestures { /* consume */ } },
        contentAlignment = Alignment.TopStart,
    ) {
        PhantomWallpaper(modifier = Modifier.fillMaxSize()) {}
        Box(Modifier.fillMaxSize().statusBarsPadding(), contentAlignment = Alignment.TopStart) {
            // Any state other than OUTGOING, INCOMING and ACTIVE draws only the wallpaper.
            when (currentState) {
                CallManager.CallState.OUTGOING -> CallOutgoingScreen(
                    contactName        = contactName,
                    contactId          = remoteId,
                    contactPhotoUrl    = contactPhotoUrl,
                    contactShielded    = shielded,
                    contactDeleted     = deleted,
                    isVideo   = callInfo.isVideo,
                    onEnd     = { callManager.endCall() },
                    onMinimize = { callManager.minimize() },
                )
                CallManager.CallState.INCOMING -> CallIncomingScreen(
                    contactName        = contactName,
                    contactId          = remoteId,
                    contactPhotoUrl    = contactPhotoUrl,
                    contactShielded    = shielded,
                    contactDeleted     = deleted,
                    isVideo    = callInfo.isVideo,
                    onAccept   = { acceptRequested = true },
                    onDecline  = { callManager.endCall() },
                    onMinimize = { callManager.minimize() },
                )
                CallManager.CallState.ACTIVE -> {
                    val isMuted       = callInfo.isMuted
                    val isSpeakerOn   = callInfo.isSpeaker   // audio speaker (loudspeaker)
                    val isCameraOn    = callInfo.isCameraOn  // own camera track active
                    // These flows are collected only while ACTIVE, so the video tracks and the EGL
                    // context are read only in that state.
                    val remoteCamOn   by callManager.remoteCameraOn.collectAsState()
                    val localTrack    by callManager.localVideoTrackFlow.collectAsState()
                    val remoteTrack   by callManager.remoteVideoTrackFlow.collectAsState()
                    val eglCtx        by callManager.eglBaseContextFlow.collectAsState()

                    // produceState drives the live timer; it restarts whenever
                    // startTime changes and counts up every second.
                    val durationSec by produceState(
                        initialValue = 0,
                        key1 = callInfo.startTime,
                    ) {
                        // The loop reads callInfo through the composable's delegate, so a
                        // startTime set after the effect started is seen on the next tick. The
                        // effect is also restarted because startTime is its key. Example:
                        // startTime 10 000 ms before now gives 10.
                        while (true) {
                            // A startTime of zero or less means the call has no start yet, so the
                            // timer shows 0 instead of seconds counted from the epoch.
                            value = if (callInfo.startTime > 0)
                                ((System.currentTimeMillis() - callInfo.startTime) / 1000).toInt()
                            else 0
                            // Ticking once per second keeps the displayed value within about a
                            // second of the real elapsed time.
                            delay(1_000)
                        }
                    }

                    CallActiveScreen(
                        contactName        = contactName,
                        contactId          = remoteId,
                        contactPhotoUrl    = contactPhotoUrl,
                        contactShielded    = shielded,
                        contactDeleted     = deleted,
                        durationSeconds    = durationSec,
                        isMuted            = isMuted,
                        isSpeaker          = isSpeakerOn,
                        isVideo            = callInfo.isVideo,
                        isCameraOn         = isCameraOn,
                        remoteCameraOn     = remoteCamOn,
                        localVideoTrack    = localTrack,
                        remoteVideoTrack   = remoteTrack,
                        eglBaseContext     = eglCtx,
                        onToggleMute       = { callManager.toggleMute() },
                        onToggleSpeaker    = { callManager.toggleSpeaker() },
                        onToggleCamera     = { callManager.toggleCamera(it) },
                        onSwitchCamera     = { callManager.switchCamera() },
                        onSetSpeaker       = { callManager.setSpeakerphoneOn(it) },
                        onEnd              = { callManager.endCall() },
                        onMinimize         = { callManager.minimize() },
                    )
                }
                else -> {}
            }
        }
    }
}
