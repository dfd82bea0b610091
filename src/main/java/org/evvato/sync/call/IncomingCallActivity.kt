/*
 * Shows an incoming call over the lock screen and lets the user accept or reject it. createIntent
 * packs the caller name and id into the launch intent. onCreate wakes the screen, asks to dismiss
 * the keyguard, reads those extras and renders IncomingCallScreen. Accepting cancels the call
 * notification and hands off to MainActivity, while rejecting ends the call through CallManager.
 * The screen also observes CallManager.callInfo and closes itself once the call state is ENDED or
 * IDLE.
 */
package org.evvato.sync.call

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.evvato.sync.MainActivity
import org.evvato.sync.ui.screens.call.CallIncomingScreen
import org.evvato.sync.ui.theme.PhantomTheme

/**
 * Full-screen incoming call activity.
 * Shows Accept/Reject buttons over the lock screen.
 */
@AndroidEntryPoint
class IncomingCallActivity : Hilt_IncomingCallActivity() {

    companion object {
        const val EXTRA_CALLER_NAME = "caller_name"
        const val EXTRA_CALLER_ID = "caller_id"

        /**
         * NEW_TASK is required because callers may start this from a non-activity context.
         * EXCLUDE_FROM_RECENTS keeps the call screen out of the recents list. NO_USER_ACTION stops
         * the launch from counting as a user action for the activity it covers.
         */
        fun createIntent(context: Context, callerName: String, callerId: String): Intent {
            return Intent(context, IncomingCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION
                putExtra(EXTRA_CALLER_NAME, callerName)
                putExtra(EXTRA_CALLER_ID, callerId)
            }
        }
    }

    /**
     * Hilt fills this during super.onCreate, so it is only safe to touch after that call.
     */
    @Inject lateinit var callManager: CallManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show over lock screen
        setShowWhenLocked(true)
        // setShowWhenLocked and setTurnScreenOn must run before content is set so the first frame
        // appears over the lock screen on a dark device.
        setTurnScreenOn(true)
        val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // The null callback means the dismissal result is ignored. On a secure lock the user is
        // prompted, and the call UI stays visible either way.
        km.requestDismissKeyguard(this, null)

        // Missing extras become empty strings, so the screen always receives non-null values.
        val callerName = intent.getStringExtra(EXTRA_CALLER_NAME) ?: ""
        val callerId = intent.getStringExtra(EXTRA_CALLER_ID) ?: ""

        setContent {
            PhantomTheme {
                CallIncomingScreen(
                    contactName = callerName,
                    contactId = callerId,
                    onAccept = {
                        callManager.cancelCallNotification()
                        // Hand the call over to MainActivity
                        val mainIntent = Intent(this@IncomingCallActivity, MainActivity::class.java).apply {
                            // CLEAR_TOP reuses an existing MainActivity by removing activities
                            // above it instead of stacking a second copy.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            // This is the same key that PhantomConnection.onAnswer sets when it
                            // launches MainActivity.
                            putExtra("call_incoming", true)
                            putExtra("call_accepted", true)
                        }
                        startActivity(mainIntent)
                        finish()
                    },
                    onDecline = {
                        callManager.endCall()
                        finish()
                    },
                    onMinimize = { finish() }
                )
            }

            // collectAsState recomposes this block on every emission of the call info flow.
            val callInfo by callManager.callInfo.collectAsState()

            // React to every change of the call state
            LaunchedEffect(callInfo.state) {
                // Keyed on the state, this effect restarts on each state change but only acts when
                // the state is ENDED.
                if (callInfo.state == CallManager.CallState.ENDED) {
                    callManager.cancelCallNotification()
                }
            }

            // Close once the call has ended
            if (callInfo.state == CallManager.CallState.ENDED ||
                callInfo.state == CallManager.CallState.IDLE) {
                // finish is deferred to an effect rather than called during composition. The Unit
                // key makes it run once while this branch stays composed. It also closes the
                // activity at once if the state is already IDLE when the screen opens.
                LaunchedEffect(Unit) {
                    finish()
                }
            }
        }
    }
}
