package org.evvato.sync.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.evvato.sync.MainActivity
import org.evvato.sync.R
import org.evvato.sync.data.local.dao.MessageActionDao
import org.evvato.sync.data.local.entity.MessageActionEntity
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.model.MessageStatus
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.ws.WsEvent
import org.webrtc.PeerConnection

/**
 * Adapter for WebSocket call signaling events.
 *
 * Handles CallOffer, CallAnswer, CallIce, CallHangup, and CallDismiss by delegating
 * all call state management to [CallSessionController] and performing only
 * signaling-specific logic here: ringtone + notification for incoming calls,
 * ring timeouts, and call-event message logging.
 */
@Singleton
class CallSignalingAdapter @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val controller: CallSessionController,
    private val messagePipeline: dagger.Lazy<MessagePipeline>,
    private val chatRepository: ChatRepository,
    private val contactRepository: ContactRepository,
    private val settingsRepository: SettingsRepository,
    private val messageActionDao: MessageActionDao,
) {
    companion object {
        private const val TAG = "CallSignalingAdapter"
        private const val RING_TIMEOUT_MS = 45_000L
    }

    private var ringTimeoutJob: Job? = null
    private var outgoingRingTimeoutJob: Job? = null

    /** Remote SDP offer of the current incoming call, kept until it is cleared.
     *  Stored here because [CallManager.CallInfo] doesn't carry the SDP payload. */
    var pendingSdpOffer: String? = null
        private set

    /** Called when the ring timeout fires (incoming call runs out of time without answer). */
    var onRingTimeout: () -> Unit = {}

    /**
     * WebSocket → incoming call. Strictly 1:1 — a second CallOffer
     * arriving while we're already INCOMING (or further along) is a different
     * caller racing into our line, so we refuse it with a busy signal rather
     * than swapping CallInfo. The atomic check+claim inside
     * [CallSessionController.mutateCallInfo] ensures two simultaneous offers
     * can't both flip us out of IDLE.
     */
    fun handleCallOffer(event: WsEvent.CallOffer, onBusy: (String) -> Unit) {
        // The lambda passed to mutateCallInfo decides the outcome, so the flag records whether
        // this offer won the IDLE/ENDED slot. It is set on both branches because the lambda may
        // run more than once if the controller retries.
        val claimed = AtomicBoolean(false)
        controller.mutateCallInfo { current ->
            if (current.state == CallManager.CallState.IDLE || current.state == CallManager.CallState.ENDED) {
                claimed.set(true)
                CallManager.CallInfo(
                    state = CallManager.CallState.INCOMING,
                    remoteUserId = event.from,
                    remoteNickname = event.from.take(8),
                    isOutgoing = false,
                    isVideo = event.isVideo,
                    isCameraOn = event.isVideo,
                )
            } else {
                claimed.set(false)
                current
            }
        }
        // A refused offer leaves pendingSdpOffer and the ring timer untouched, so the call in
        // progress keeps its own SDP.
        if (!claimed.get()) {
            onBusy(event.from)
            return
        }
        // Stored only after a successful claim, so the SDP always belongs to the caller now in
        // INCOMING.
        pendingSdpOffer = event.sdp
        if (org.evvato.sync.BuildConfig.DEBUG) Log.d(TAG, "handleCallOffer received isVideo=${event.isVideo} from ${event.from.take(8)}")
        controller.scope.launch {
            val contact = contactRepository.getById(event.from)
            // Fallback order is alias, then nickname, then the first 8 characters of the sender
            // id, which is also the name set at claim time.
            val displayName = contact?.alias ?: contact?.nickname ?: event.from.take(8)
            // The contact lookup suspends, so the call may have been declined, ended or replaced
            // meanwhile. The name is applied only while the same caller is still ringing.
            controller.mutateCallInfo { current ->
                if (current.state == CallManager.CallState.INCOMING && current.remoteUserId == event.from) {
                    current.copy(remoteNickname = displayName)
                } else current
            }

            // Ringtone in the user's configured sound mode.
            val soundMode = settingsRepository.soundMode.first()
            // The lookups above suspend, so ring only while the same caller is still incoming.
            val stillRinging = controller.currentCallInfo().let {
                it.state == CallManager.CallState.INCOMING && it.remoteUserId == event.from
            }
            if (!stillRinging) return@launch
            controller.ensureAudioManager().startRingtone(soundMode, event.isVideo)

            // Show notification so the user can answer from the lock screen
            showIncomingCallNotification(event.from, displayName)

            // Auto-decline if nobody answers within 45 seconds
            ringTimeoutJob?.cancel()
            ringTimeoutJob = controller.scope.launch {
                delay(RING_TIMEOUT_MS)
                // Re-checked after the delay because answering, hangup or dismiss may have moved
                // the state off INCOMING. In that case the timer does nothing even if it was not
                // cancelled.
                if (controller.currentCallInfo().state == CallManager.CallState.INCOMING) {
                    Log.d(TAG, "Ring timeout, auto-declining")
                    onRingTimeout()
                }
            }

            Log.d(TAG, "Incoming call from ${event.from.take(8)} ($displayName) isVideo=${event.isVideo}")
        }
    }

    /** WebSocket → the remote answered our outgoing call. */
    fun handleCallAnswer(event: WsEvent.CallAnswer) {
        // With no peer connection there is nothing to apply the answer to, and the outgoing ring
        // timer is left running.
        val pc = controller.peerConnection ?: return
        // Remote answered — cancel the outgoing ring timeout.
        cancelOutgoingRingTimeout()
        controller.scope.launch {
            try {
                // Guard against a torn-down session: if we are no longer waiting
                // for an answer, ignore it.
                if (controller.currentCallInfo().state != CallManager.CallState.OUTGOING) {
                    Log.w(TAG, "handleCallAnswer ignored: state=${controller.currentCallInfo().state}")
                    return@launch
                }
                val answer = org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.ANSWER, event.sdp)
                if (org.evvato.sync.BuildConfig.DEBUG) Log.d(TAG, "Remote ANSWER set, has m=video: ${event.sdp.contains("m=video")}")
                controller.logSdpFull("REMOTE-ANSWER", event.sdp)
                pc.setRemoteDescriptionSuspend(answer)
                // The PC may have been torn down during the suspend.
                // Re-check before touching a dead PC.
                if (controller.peerConnection !== pc) {
                    Log.w(TAG, "handleCallAnswer: PC disposed during setRemoteDescription — call torn down, aborting")
                    return@launch
                }
                controller.dumpTransceivers(pc, "after-setRemoteDescription(answer)")
                // Candidates that arrived before the remote description were buffered by
                // handleCallIce, and they can be added only now.
                controller.drainIncomingIceCandidates()
                controller.callAudioManager?.stopRingback()
                // Mark the call active and record its start time.
                controller.mutateCallInfo { current ->
                    current.copy(
                        state = CallManager.CallState.ACTIVE,
                        startTime = System.currentTimeMillis(),
                    )
                }
                Log.d(TAG, "Answer received, call active")
            } catch (e: Exception) {
                Log.e(TAG, "handleCallAnswer failed: ${e.message}")
                controller.setError("Failed to connect call")
            }
        }
    }

    /** WebSocket → remote ICE candidate trickled from peer. */
    fun handleCallIce(event: WsEvent.CallIce) {
        try {
            val json = JSONObject(event.candidate)
            val candidate = org.webrtc.IceCandidate(
                json.getString("sdpMid"),
                json.getInt("sdpMLineIndex"),
                json.getString("candidate"),
            )
            val pc = controller.peerConnection
            // addIceCandidate needs a remote description, so until one is set the candidates wait
            // in the shared buffer. The lock guards against the drain that runs on the controller
            // scope.
            if (pc == null || pc.remoteDescription == null) {
                synchronized(controller.incomingIceCandidates) {
                    controller.incomingIceCandidates.add(candidate)
                }
            } else {
                pc.addIceCandidate(candidate)
            }
        } catch (e: Exception) {
            // Candidates arriving before the remote description are buffered above;
            // a candidate that fails to parse is lost and recorded in diagnostics.
            Log.w(TAG, "handleCallIce failed (candidate lost): ${e.message}", e)
            org.evvato.sync.data.diagnostics.DiagnosticsLogSink.append(
                TAG,
                "ICE candidate parse failed — lost candidate from ${event.from.take(8)}",
                e,
            )
        }
    }

    /** WebSocket → remote hung up. A hangup arriving while we're IDLE is a no-op. */
    fun handleCallHangup(event: WsEvent.CallHangup, onEndCall: () -> Unit) {
        // Only IDLE is filtered here. A hangup in ENDED still stops audio and calls onEndCall, so
        // that teardown must tolerate running twice.
        if (controller.currentCallInfo().state == CallManager.CallState.IDLE) {
            // Not in a call — stale hangup arrived late.
            return
        }
        Log.d(TAG, "Remote hangup from ${event.from.take(8)}")
        // Stop ringtone immediately (cheap + synchronous) so UI feels responsive.
        controller.callAudioManager?.stopRingtone()
        ringTimeoutJob?.cancel()
        // The caller performs the actual teardown.
        onEndCall()
    }

    /**
     * WebSocket → another of our devices accepted (or ended) this incoming
     * call. Bail out of our own INCOMING state so the ringtone stops.
     * No-op if we're not currently ringing — e.g. the call ended or we
     * already flipped past INCOMING.
     */
    fun handleCallDismiss(event: WsEvent.CallDismiss, onDismiss: () -> Unit) {
        val current = controller.currentCallInfo()
        // Only a ringing incoming call can be dismissed. Once answered locally (past INCOMING), a
        // sibling dismiss is ignored.
        if (current.state != CallManager.CallState.INCOMING) return
        Log.d(TAG, "Remote dismiss from sibling device for call from ${event.from.take(8)}")
        controller.callAudioManager?.stopRingtone()
        ringTimeoutJob?.cancel()
        onDismiss()
    }

    /** Cancels the incoming-call auto-decline timer (e.g. user answered). */
    fun cancelRingTimeout() {
        ringTimeoutJob?.cancel()
    }

    /**
     * Outgoing calls self-timeout if the remote doesn't answer within
     * [RING_TIMEOUT_MS]. The caller passes a callback that ends the call.
     */
    fun armOutgoingRingTimeout(onTimeout: () -> Unit) {
        // Re-arming replaces the previous timer instead of stacking a second one.
        outgoingRingTimeoutJob?.cancel()
        outgoingRingTimeoutJob = controller.scope.launch {
            kotlinx.coroutines.delay(RING_TIMEOUT_MS)
            val state = controller.currentCallInfo().state
            // Fires only if the call is still unanswered; handleCallAnswer cancels this job before
            // checking state.
            if (state == CallManager.CallState.OUTGOING) {
                Log.d(TAG, "Outgoing ring timeout (${RING_TIMEOUT_MS}ms) — ending unanswered call")
                onTimeout()
            }
        }
    }

    /**
     * Set to null so a later cancel is a no-op on a job that already finished.
     */
    fun cancelOutgoingRingTimeout() {
        outgoingRingTimeoutJob?.cancel()
        outgoingRingTimeoutJob = null
    }

    /** Clears the pending SDP offer so a stale offer isn't reused. */
    fun clearPendingSdpOffer() { pendingSdpOffer = null }

    // ---------------------------------------------------------------------
    // Incoming-call notification
    // ---------------------------------------------------------------------

    /** Deletes the legacy channel and creates the incoming-call channel if missing. */
    fun ensureNotificationChannel() {
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Remove the legacy channel.
        nm.deleteNotificationChannel("phantom_urgent_v1")
        // Channel settings cannot be changed after creation, so an existing channel is kept as it
        // is.
        if (nm.getNotificationChannel(CallManager.CHANNEL_INCOMING) != null) return
        val channel = NotificationChannel(
            CallManager.CHANNEL_INCOMING,
            "PHANTOM",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming calls"
            // No sound on the channel, because the ringtone is played separately by the call audio
            // manager and would otherwise play twice.
            setSound(null, null)
            enableVibration(true)
            // The pattern means 0 ms wait, 300 ms on, 200 ms off, 300 ms on.
            vibrationPattern = longArrayOf(0, 300, 200, 300)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Posts an ongoing high-priority notification for an incoming call with
     * accept and decline actions. Skipped while the app is in the foreground,
     * where the in-app call UI handles the call.
     */
    fun showIncomingCallNotification(callerId: String, callerName: String) {
        Log.d(TAG, "showIncomingCallNotification START: $callerName")
        try {
            // In the foreground the in-app call UI is shown; skip the heads-up.
            val appForegrounded = androidx.lifecycle.ProcessLifecycleOwner.get()
                .lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)
            // STARTED or above means a visible activity, which shows the incoming call on its own.
            if (appForegrounded) {
                Log.d(TAG, "showIncomingCallNotification: app foreground — skipping heads-up (IncomingCallActivity handles UX)")
                return
            }

            ensureNotificationChannel()
            Log.d(TAG, "Channel ensured")

            // Tapping the notification opens MainActivity with the call_incoming extra; Accept adds
            // call_accepted, on which MainActivity accepts the call.
            val contentIntent = Intent(appContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("call_incoming", true)
            }
            // Request code 1 together with FLAG_UPDATE_CURRENT means each new call replaces the
            // extras of the same PendingIntent. Accept and the content tap share it.
            val contentPendingIntent = PendingIntent.getActivity(
                appContext, 1, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val acceptPendingIntent = PendingIntent.getActivity(
                appContext, 3, Intent(contentIntent).putExtra("call_accepted", true),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val declineIntent = Intent(appContext, CallActionReceiver::class.java).apply {
                action = "org.evvato.sync.call.DECLINE"
            }
            // Request code 2 keeps decline distinct from the accept PendingIntent. Otherwise both
            // would match the same Intent slot.
            val declinePendingIntent = PendingIntent.getBroadcast(
                appContext, 2, declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val notification = NotificationCompat.Builder(appContext, CallManager.CHANNEL_INCOMING)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle("PHANTOM")
                .setContentText(appContext.getString(R.string.incoming_call))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(contentPendingIntent)
                .addAction(0, appContext.getString(R.string.call_decline), declinePendingIntent)
                .addAction(0, appContext.getString(R.string.call_accept), acceptPendingIntent)
                .build()

            // The fixed id means a later call replaces this notification, and
            // cancelCallNotification removes it.
            NotificationManagerCompat.from(appContext).notify(CallManager.CALL_NOTIFICATION_ID, notification)
            Log.d(TAG, "Incoming call notification shown: $callerName")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to show call notification: ${e.message}", e)
        }
    }

    /** Dismisses the incoming-call notification (on answer/decline/end). */
    fun cancelCallNotification() {
        try {
            // Failures are swallowed so that teardown paths calling this never throw.
            NotificationManagerCompat.from(appContext).cancel(CallManager.CALL_NOTIFICATION_ID)
        } catch (_: Exception) {}
    }
    // ---------------------------------------------------------------------
    // Call event logging (persist as chat message + action table row)
    // ---------------------------------------------------------------------
    /**
     * Persists a call-event message + action row for the call described by
     * [info] so the call shows up in the chat thread.
     *
     * - Outgoing call where the remote never answered: `__call:outgoing`
     * - Incoming call that was not answered: `__call:missed`
     * - Any call that was answered: `__call:{direction}:{min}:{ss}`
     *
     * Video calls get `_video` appended to the type part.
     * No-op when [info.remoteUserId] is empty or our own user id is unknown.
     */
    suspend fun logCallEvent(info: CallManager.CallInfo) {
        if (info.remoteUserId.isEmpty()) return
        val myUserId = settingsRepository.userId.first().ifEmpty { return }
        // Both checks are needed: ACTIVE without startTime would give a duration measured from the
        // epoch.
        val wasAnswered = info.state == CallManager.CallState.ACTIVE && info.startTime > 0
        // Integer division truncates, for example 125 999 ms gives 125 s.
        val durationSeconds = if (wasAnswered) {
            ((System.currentTimeMillis() - info.startTime) / 1000).toInt()
        } else 0
        val rawType = if (info.isVideo) "_video" else ""
        val body = when {
            wasAnswered -> {
                val direction = if (info.isOutgoing) "outgoing" else "incoming"
                val minutes = durationSeconds / 60
                // For example 125 s gives minutes 2 and "05", so the body reads
                // "__call:incoming:2:05", or "__call:incoming_video:2:05" for video. Minutes are
                // not capped at 59.
                val seconds = "%02d".format(durationSeconds % 60)
                "__call:$direction$rawType:$minutes:$seconds"
            }
            info.isOutgoing -> "__call:outgoing$rawType"
            else            -> "__call:missed$rawType"
        }

        val msgId = java.util.UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()
        val message = Message(
            id = msgId,
            from = myUserId,
            to = info.remoteUserId,
            text = body,
            timestamp = timestamp,
            status = MessageStatus.SENDING,
        )
        // The chat must exist before the message is stored under it.
        chatRepository.ensureChat(info.remoteUserId)
        chatRepository.sendMessage(message, info.remoteUserId)
        // Also route the call-event message through the message pipeline.
        messagePipeline.get().sendMessage(message, info.remoteUserId)

        val direction = if (info.isOutgoing) "outgoing" else "incoming"
        val status = when {
            wasAnswered      -> "answered"
            // "cancelled" here pairs with the "__call:outgoing" body, which covers an outgoing
            // call the remote never answered.
            info.isOutgoing  -> "cancelled"
            else             -> "missed"
        }
        val actionType = if (info.isVideo) "call_video" else "call_voice"
        // The row is keyed by the message id generated above, which ties it to the message just
        // sent.
        messageActionDao.insert(
            MessageActionEntity(
                messageId = msgId,
                actionType = "call",
                callStatus = status,
                callDirection = direction,
                callDurationSec = durationSeconds,
            )
        )
        Log.d(
            TAG,
            "Call event logged: $body (action: $direction/$status/${durationSeconds}s type=$actionType)",
        )
    }

}
