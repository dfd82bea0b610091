package org.evvato.sync.call

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// Suspend forms of the PeerConnection offer/answer calls; a failure reported to the SdpObserver
// is thrown as IllegalStateException.

private class SdpContinuation(
    private val onCreated: (SessionDescription) -> Unit = {},
    private val onSet: () -> Unit = {},
    private val onError: (String) -> Unit,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) = onCreated(sdp)
    override fun onSetSuccess() = onSet()
    override fun onCreateFailure(error: String) = onError(error)
    override fun onSetFailure(error: String) = onError(error)
}

suspend fun createOfferSuspend(pc: PeerConnection, constraints: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
        pc.createOffer(SdpContinuation(onCreated = { cont.resume(it) }, onError = {
            cont.resumeWithException(IllegalStateException("createOffer: $it"))
        }), constraints)
    }

suspend fun createAnswerSuspend(pc: PeerConnection, constraints: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
        pc.createAnswer(SdpContinuation(onCreated = { cont.resume(it) }, onError = {
            cont.resumeWithException(IllegalStateException("createAnswer: $it"))
        }), constraints)
    }

suspend fun setLocalDescriptionSuspend(pc: PeerConnection, sdp: SessionDescription): Unit =
    suspendCancellableCoroutine { cont ->
        pc.setLocalDescription(SdpContinuation(onSet = { cont.resume(Unit) }, onError = {
            cont.resumeWithException(IllegalStateException("setLocalDescription: $it"))
        }), sdp)
    }

@JvmName("setRemoteDescriptionSuspendOn")
suspend fun PeerConnection.setRemoteDescriptionSuspend(sdp: SessionDescription): Unit =
    suspendCancellableCoroutine { cont ->
        setRemoteDescription(SdpContinuation(onSet = { cont.resume(Unit) }, onError = {
            cont.resumeWithException(IllegalStateException("setRemoteDescription: $it"))
        }), sdp)
    }

suspend fun setRemoteDescriptionSuspend(pc: PeerConnection, sdp: SessionDescription) = pc.setRemoteDescriptionSuspend(sdp)
