/*
 * Coordinates one-to-one WebRTC voice and video calls. It sequences the session controller, the
 * signaling adapter, the websocket manager and the message pipeline, and it reads and writes call
 * state only through the controller, which owns the state flow and the peer connection. An
 * outgoing call runs requestOutgoing, which stages a PendingOutgoing, and then startCall: that
 * clears the staged request, waits for the socket, sets OUTGOING, builds an SDP offer and sends it
 * through the pipeline. An incoming call is accepted only in INCOMING state with a stored offer;
 * acceptCall applies the offer, sends an answer and moves the call to ACTIVE. Both local and
 * remote hangups set ENDED, tear down, and return to IDLE after two seconds unless a new call has
 * replaced ENDED in the meantime.
 */
package org.evvato.sync.call

import android.content.Context
import android.util.Log
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.ws.WsEvent
import org.evvato.sync.network.ws.WsManager
import org.evvato.sync.telemetry.NetworkEvent
import org.evvato.sync.telemetry.NetworkObserver
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Public facade for WebRTC 1:1 voice & video calls.
 */
@Singleton
class CallManager @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val wsManager: WsManager,
    private val api: SyncApi,
    private val controller: CallSessionController,
    private val signalingAdapter: CallSignalingAdapter,
    private val messagePipeline: Lazy<MessagePipeline>,
    private val contactRepository: ContactRepository,
    private val networkObserver: NetworkObserver,
) {
    companion object {
        private const val TAG = "CallManager"
        const val CHANNEL_INCOMING = "phantom_call_v2"
        const val CALL_NOTIFICATION_ID = 500
    }

    /**
     * New calls start only from IDLE or ENDED. acceptCall moves INCOMING to ACTIVE, endCall sets
     * ENDED, and a delayed job later turns ENDED back into IDLE.
     */
    enum class CallState { IDLE, OUTGOING, INCOMING, ACTIVE, ENDED }
    /**
     * Each preset gives a bitrate cap in kbps, a frame width and height, and a frame rate. For
     * example, MEDIUM caps 854x480 at 30 fps to 700 kbps. setVideoQuality passes the chosen preset
     * to the controller unchanged.
     */
    enum class VideoQuality(val maxKbps: Int, val width: Int, val height: Int, val fps: Int) {
        HIGH(1500, 1280, 720, 30),
        MEDIUM(700, 854, 480, 30),
        LOW(300, 640, 360, 24),
    }
    /**
     * A call the user asked to place but that has not started yet. startCall,
     * cancelPendingOutgoing and endCall all clear it.
     */
    data class PendingOutgoing(
        val contactId: String,
        val contactName: String,
        val isVideo: Boolean,
    )

    /**
     * These are the controller's own flows, exposed again, so collectors see every update the
     * controller makes.
     */
    val callInfo: StateFlow<CallInfo> = controller.callInfo
    val localVideoTrackFlow: StateFlow<VideoTrack?> = controller.localVideoTrackFlow
    val remoteVideoTrackFlow: StateFlow<VideoTrack?> = controller.remoteVideoTrackFlow
    val eglBaseContextFlow: StateFlow<EglBase.Context?> = controller.eglBaseContextFlow

    /**
     * The defaults describe an idle call, so CallInfo() is used as the reset value. Any field not
     * passed to a fresh CallInfo, such as mute, speaker or error, falls back to its default.
     */
    data class CallInfo(
        val state: CallState = CallState.IDLE,
        val remoteUserId: String = "",
        val remoteNickname: String = "",
        val isMuted: Boolean = false,
        val isSpeaker: Boolean = false,
        val startTime: Long = 0L,
        val error: String? = null,
        val isOutgoing: Boolean = true,
        val isVideo: Boolean = false,
        val isCameraOn: Boolean = true,
        val isMinimized: Boolean = false,
    )

    private val _pendingOutgoing = MutableStateFlow<PendingOutgoing?>(null)
    val pendingOutgoing: StateFlow<PendingOutgoing?> = _pendingOutgoing

    /**
     * Starts true and is reset to true by endCall. Only handleCallCamera changes it, and only for
     * the current peer while the call is ACTIVE.
     */
    private val _remoteCameraOn = MutableStateFlow(true)
    val remoteCameraOn: StateFlow<Boolean> = _remoteCameraOn

    /**
     * Each flag is set by compareAndSet before its coroutine launches and cleared in
     * invokeOnCompletion. A second start or accept while one is still running therefore returns
     * silently. The flag is cleared whether the coroutine finishes, returns early or throws.
     */
    private val outgoingStarting = AtomicBoolean(false)
    private val acceptStarting = AtomicBoolean(false)

    /**
     * The adapter's ring timeout is wired to endCall here, so an unanswered incoming call ends
     * through the same teardown as a user hangup.
     */
    init {
        signalingAdapter.onRingTimeout = { endCall() }
        controller.contactRepository = contactRepository
    }

    // ── Outgoing call ────────────────────────────────────────────────

    fun requestOutgoing(contactId: String, contactName: String, isVideo: Boolean) {
        // A request made while any call is in progress is logged and dropped, without staging
        // anything.
        val current = controller.currentCallInfo()
        if (current.state != CallState.IDLE && current.state != CallState.ENDED) {
            Log.w(TAG, "Cannot request outgoing: state=${current.state}")
            return
        }
        _pendingOutgoing.value = PendingOutgoing(contactId, contactName, isVideo)
    }

    fun cancelPendingOutgoing() { _pendingOutgoing.value = null }

    fun startCall(userId: String, nickname: String, isVideo: Boolean = false) {
        // The staged request is cleared before the state check, so even a rejected start drops it.
        _pendingOutgoing.value = null
        val current = controller.currentCallInfo()
        if (current.state != CallState.IDLE && current.state != CallState.ENDED) {
            Log.w(TAG, "Cannot start call: state is ${current.state}")
            return
        }
        if (!outgoingStarting.compareAndSet(false, true)) return
        // Prompts a reconnect first, then the coroutine waits up to 3000 ms for the socket before
        // any state changes.
        wsManager.userActionReconnect()
        controller.scope.launch {
            val wsReady = wsManager.awaitConnect(3000L)
            // On timeout only an error is set; the state is still IDLE or ENDED because
            // updateCallInfo has not run yet.
            if (!wsReady) {
                Log.w(TAG, "startCall: WS still not connected after 3s — aborting")
                controller.setError("Network unavailable. Try again in a moment.")
                return@launch
            }

            val contact = contactRepository.getById(userId)
            // The name falls back from the given nickname to the contact alias, then the contact
            // nickname, then the first eight characters of the id. For example, an empty nickname
            // and an unknown contact "abcdef1234" give "abcdef12".
            val displayName = nickname.ifEmpty {
                contact?.alias ?: contact?.nickname ?: userId.take(8)
            }

            recordCallEvent("call_attempt", "ok")

            // A fresh CallInfo with isOutgoing left at its default of true. The camera is marked
            // on only for video calls.
            controller.updateCallInfo(
                CallInfo(
                    state = CallState.OUTGOING,
                    remoteUserId = userId,
                    remoteNickname = displayName,
                    isVideo = isVideo,
                    isCameraOn = isVideo,
                )
            )
            // If the callee never answers, this timeout ends the call through endCall.
            signalingAdapter.armOutgoingRingTimeout { endCall() }

            try {
                controller.ensureAudioManager().startRingback(isVideo)
                controller.startAudioManager()

                val pc = controller.createPeerConnection(userId, api)
                // With no peer connection, the coroutine returns without sending an offer; the
                // error is left to the controller.
                if (pc == null) { controller.setError("Failed to create peer connection"); return@launch }

                // Tracks are added before createOffer so the offer SDP contains an audio section
                // and, for video calls, a video section. The speaker is then set to follow the
                // call type.
                controller.addLocalAudioTrack(pc)
                if (isVideo) controller.addLocalVideoTrack(pc)
                controller.callAudioManager?.setSpeaker(isVideo)

                controller.dumpTransceivers(pc, "before-createOffer")
                val offer = createOfferSuspend(pc, MediaConstraints())
                controller.logSdpFull("OFFER", offer.description)
                // The offer is applied locally before it is sent, so ICE gathering starts on this
                // side while the offer is in transit.
                setLocalDescriptionSuspend(pc, offer)
                controller.dumpTransceivers(pc, "after-setLocalDescription(offer)")

                // The offer goes through the message pipeline rather than wsManager.send, together
                // with the isVideo flag for the callee.
                val sendResult = messagePipeline.get().sendCallSignal(
                    userId, "call_offer", offer.description, isVideo,
                )
                // When sending fails, the call stops here, and neither the foreground service nor
                // the presence watch is started.
                if (sendResult.isFailure) {
                    val reason = sendResult.exceptionOrNull()?.message ?: "send failed"
                    Log.w(TAG, "startCall: call_offer send failed — ending call: $reason")
                    controller.setError("Call could not be placed: $reason")
                    return@launch
                }

                Log.d(TAG, "Outgoing call: E2E offer sent to ${userId.take(8)} isVideo=$isVideo")
                // A failure to start the service is only logged and the call goes on.
                try { CallForegroundService.startOngoing(appContext, displayName) }
                catch (e: Exception) { Log.w(TAG, "Failed to start ongoing service: ${e.message}") }
                // The presence watch is given endCall, so the call ends when the peer is seen to
                // go away.
                controller.startPresenceWatch(userId, contactRepository) { endCall() }
            } catch (e: Exception) {
                Log.e(TAG, "startCall failed: ${e.message}")
                controller.setError("Call failed: ${e.message}")
            }
        }.invokeOnCompletion { outgoingStarting.set(false) }
    }

    // ── Accept incoming call ────────────────────────────────────────

    fun acceptCall() {
        val current = controller.currentCallInfo()
        // Only a ringing incoming call can be accepted; any other state returns without effect.
        if (current.state != CallState.INCOMING) return

        val sdpOffer = signalingAdapter.pendingSdpOffer
        if (sdpOffer == null) { controller.setError("No SDP offer stored"); return }
        if (!acceptStarting.compareAndSet(false, true)) return

        // The ringtone, ring timeout and notification are stopped before any network work, so the
        // ringing stops at once even if the accept later fails.
        controller.callAudioManager?.stopRingtone()
        signalingAdapter.cancelRingTimeout()
        signalingAdapter.cancelCallNotification()
        wsManager.userActionReconnect()

        controller.scope.launch {
            try {
                val wsReady = wsManager.awaitConnect(3000L)
                if (!wsReady) {
                    Log.w(TAG, "acceptCall: WS still not connected after 3s — aborting")
                    controller.setError("Network unavailable. Try again in a moment.")
                    return@launch
                }

                controller.startAudioManager()
                // current is a snapshot taken before launch. The peer id, nickname and video flag
                // all come from that snapshot, not from the live state.
                val pc = controller.createPeerConnection(current.remoteUserId, api)
                if (pc == null) { controller.setError("Failed to create peer connection"); return@launch }

                val remoteDesc = SessionDescription(SessionDescription.Type.OFFER, sdpOffer)
                controller.logSdpFull("REMOTE-OFFER", sdpOffer)
                // The remote offer has to be applied before buffered ICE candidates can be added,
                // which is why draining follows it.
                setRemoteDescriptionSuspend(pc, remoteDesc)
                controller.dumpTransceivers(pc, "after-setRemoteDescription(offer)")

                controller.drainIncomingIceCandidates()
                // Local tracks are added after the remote offer is set, so the answer built next
                // includes them.
                controller.addLocalAudioTrack(pc)
                if (current.isVideo) controller.addLocalVideoTrack(pc)
                controller.callAudioManager?.setSpeaker(current.isVideo)

                controller.dumpTransceivers(pc, "before-createAnswer")
                val answer = createAnswerSuspend(pc, MediaConstraints())
                controller.logSdpFull("ANSWER", answer.description)
                setLocalDescriptionSuspend(pc, answer)
                controller.dumpTransceivers(pc, "after-setLocalDescription(answer)")

                val sendResult = messagePipeline.get().sendCallSignal(
                    current.remoteUserId, "call_answer", answer.description,
                )
                if (sendResult.isFailure) {
                    val reason = sendResult.exceptionOrNull()?.message ?: "send failed"
                    Log.w(TAG, "acceptCall: call_answer send failed — ending call: $reason")
                    controller.setError("Could not accept call: $reason")
                    return@launch
                }

                var accepted = false
                // The state is checked again inside the mutation. If a hangup or endCall moved it
                // away from INCOMING while the answer was being built, the call is not marked
                // ACTIVE and the remaining steps are skipped.
                controller.mutateCallInfo { info ->
                    accepted = info.state == CallState.INCOMING
                    if (accepted) info.copy(state = CallState.ACTIVE, startTime = System.currentTimeMillis()) else info
                }
                if (!accepted) return@launch
                // The stored offer is cleared only after a successful accept; every failure path
                // before this leaves it in place.
                signalingAdapter.clearPendingSdpOffer()

                controller.startPresenceWatch(current.remoteUserId, contactRepository) { endCall() }

                try {
                    CallForegroundService.startOngoing(appContext,
                        current.remoteNickname.ifEmpty { current.remoteUserId.take(8) })
                } catch (e: Exception) { Log.w(TAG, "Failed to start ongoing service: ${e.message}") }

                Log.d(TAG, "Call accepted, answer sent")

            } catch (e: Exception) {
                Log.e(TAG, "acceptCall failed: ${e.message}")
                controller.setError("Accept failed: ${e.message}")
            }
        }.invokeOnCompletion { acceptStarting.set(false) }
    }

    // ── Minimize / restore ───────────────────────────────────────────

    fun minimize() { controller.setMinimized(true) }
    fun restore() { controller.setMinimized(false) }

    // ── End call ─────────────────────────────────────────────────────

    fun endCall() {
        val current = controller.currentCallInfo()
        // Only IDLE is ignored. A second endCall while ENDED runs the whole teardown again,
        // including another hangup send.
        if (current.state == CallState.IDLE) return

        controller.setMinimized(false)
        // ENDED is set synchronously before any teardown, so state checks made elsewhere see it at
        // once. Only the peer id is kept.
        controller.updateCallInfo(CallInfo(state = CallState.ENDED, remoteUserId = current.remoteUserId))
        _remoteCameraOn.value = true
        _pendingOutgoing.value = null
        Log.d(TAG, "Call ended (state=ENDED set synchronously)")

        if (current.remoteUserId.isNotEmpty()) {
            // The hangup goes directly over the socket, not through the message pipeline.
            wsManager.send("call_hangup", mapOf("to" to current.remoteUserId))
        }
        // The telemetry outcome is the stored error if there is one, otherwise "normal".
        recordCallEvent("call_hangup", current.error ?: "normal")
        // NonCancellable detaches this job from the scope's job, so cancelling the scope does not
        // stop the call log write.
        controller.scope.launch(NonCancellable) { signalingAdapter.logCallEvent(current) }

        signalingAdapter.cancelRingTimeout()
        signalingAdapter.cancelOutgoingRingTimeout()
        controller.callAudioManager?.stopBusyTone()
        controller.callAudioManager?.stopRingtone()
        controller.callAudioManager?.stopRingback()
        signalingAdapter.cancelCallNotification()
        PhantomConnection.activeConnection?.setCallDisconnected()

        try { CallForegroundService.stop(appContext) } catch (_: Exception) {}

        // Cleanup is detached in the same way, and its failures are only logged.
        controller.scope.launch(NonCancellable) {
            try { controller.cleanup() }
            catch (e: Exception) { Log.w(TAG, "controller.cleanup failed: ${e.message}") }
        }

        // Return to IDLE after a short delay unless a new call has started meanwhile
        controller.scope.launch {
            delay(2000)
            // If a new call has changed the state during the 2000 ms wait, the reset to IDLE is
            // skipped.
            if (controller.currentCallInfo().state == CallState.ENDED) {
                controller.updateCallInfo(CallInfo())
            }
        }
    }

    // ── Mute / speaker / camera ─────────────────────────────────────

    fun toggleMute() {
        var newMuted = false
        // The new value is captured inside the mutation so the audio track follows the stored
        // state: muted means audio is disabled.
        controller.mutateCallInfo { info ->
            newMuted = !info.isMuted
            info.copy(isMuted = newMuted)
        }
        controller.setLocalAudioEnabled(!newMuted)
    }

    fun toggleSpeaker() {
        var newMode = false
        // The speaker route is set from the value computed inside the mutation, keeping the route
        // and the state in step.
        controller.mutateCallInfo { info ->
            newMode = !info.isSpeaker
            info.copy(isSpeaker = newMode)
        }
        controller.callAudioManager?.setSpeaker(newMode)
    }

    fun setSpeakerphoneOn(on: Boolean) {
        controller.callAudioManager?.setSpeaker(on)
        controller.mutateCallInfo { it.copy(isSpeaker = on) }
    }

    fun toggleCamera(on: Boolean) {
        // The local camera and the state are updated first. The peer is then told with "1" or "0",
        // and the send result is not checked.
        controller.toggleCamera(on)
        controller.mutateCallInfo { it.copy(isCameraOn = on) }
        val current = controller.currentCallInfo()
        if (current.remoteUserId.isNotEmpty()) {
            controller.scope.launch {
                messagePipeline.get().sendCallSignal(current.remoteUserId,
                    "call_camera", if (on) "1" else "0")
            }
        }
    }

    fun switchCamera() { controller.switchCamera() }
    fun setVideoQuality(quality: VideoQuality) { controller.setVideoQuality(quality) }

    // ── Release ──────────────────────────────────────────────────────

    fun release() {
        controller.release()
        Log.d(TAG, "CallManager released")
    }

    // ── Signaling event handlers ─────────────────────────────────────

    fun handleCallOffer(event: WsEvent.CallOffer) {
        // The adapter calls back with a busy caller's id, and that caller is sent a hangup.
        signalingAdapter.handleCallOffer(event) { busyUserId ->
            wsManager.send("call_hangup", mapOf("to" to busyUserId))
        }
    }

    fun handleCallAnswer(event: WsEvent.CallAnswer) {
        signalingAdapter.handleCallAnswer(event)
    }

    fun handleCallIce(event: WsEvent.CallIce) {
        signalingAdapter.handleCallIce(event)
    }

    fun handleCallHangup(event: WsEvent.CallHangup) {
        val preHangupInfo = controller.currentCallInfo()
        // The busy tone plays only when this side placed the call and it was still ringing when
        // the hangup arrived.
        val wasOutgoingRinging = preHangupInfo.state == CallState.OUTGOING && preHangupInfo.isOutgoing

        if (wasOutgoingRinging) controller.callAudioManager?.playBusyTone()

        // The adapter decides whether the teardown callback runs. The callback cleans up, sets an
        // ENDED state with no peer id, and schedules the same two-second return to IDLE.
        signalingAdapter.handleCallHangup(event) {
            signalingAdapter.cancelCallNotification()
            try { CallForegroundService.stop(appContext) } catch (_: Exception) {}

            controller.cleanup()
            controller.updateCallInfo(CallInfo(state = CallState.ENDED))

            controller.scope.launch {
                delay(2000)
                if (controller.currentCallInfo().state == CallState.ENDED) {
                    controller.updateCallInfo(CallInfo())
                }
            }
        }
    }

    /**
     * Camera signals are ignored unless the call is ACTIVE and the signal comes from the current
     * peer.
     */
    fun handleCallCamera(event: WsEvent.CallCamera) {
        val current = controller.currentCallInfo()
        if (current.state != CallState.ACTIVE) return
        if (event.from == current.remoteUserId) {
            _remoteCameraOn.value = event.on
            Log.d(TAG, "Remote camera ${if (event.on) "on" else "off"} from ${event.from.take(8)}")
        }
    }

    fun handleCallDismiss(event: WsEvent.CallDismiss) {
        // Unlike a hangup, a dismissal skips ENDED and resets straight to the idle CallInfo.
        signalingAdapter.handleCallDismiss(event) {
            signalingAdapter.cancelCallNotification()
            try { CallForegroundService.stop(appContext) } catch (_: Exception) {}
            controller.cleanup()
            controller.updateCallInfo(CallInfo())
        }
    }

    fun cancelCallNotification() {
        signalingAdapter.cancelCallNotification()
    }

    // ── Incoming-call UI launch tracking (MainActivity) ─────────────

    @Volatile private var incomingUiLaunchedFor: String? = null

    /** False once the incoming-call UI was launched for [peerId] and not reset since. */
    fun shouldLaunchIncomingCallUi(peerId: String): Boolean = incomingUiLaunchedFor != peerId
    /**
     * Only one peer is tracked at a time: marking a new peer replaces the old one, and reset
     * clears it so the UI can be launched again for the same peer.
     */
    fun notifyIncomingCallUiLaunched(peerId: String) { incomingUiLaunchedFor = peerId }
    fun resetIncomingCallUiLaunchTracking() { incomingUiLaunchedFor = null }

    // ── Telemetry ────────────────────────────────────────────────────

    private fun recordCallEvent(eventType: String, outcome: String) {
        // Telemetry failures are swallowed, so recording can never interrupt call setup or
        // teardown.
        try {
            networkObserver.record(NetworkEvent(eventType = eventType, outcome = outcome))
        } catch (_: Exception) {}
    }
}
