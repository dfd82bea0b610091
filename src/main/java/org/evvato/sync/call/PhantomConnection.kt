/*
 * Represents one self-managed call to the Android Telecom framework and forwards the framework's
 * callbacks to CallManager. Each new instance stores itself in the companion's activeConnection
 * and marks its audio as VoIP. Answer, reject and disconnect update the Telecom state first, then
 * reach CallManager through a Hilt entry point because this class is not injected. setCallActive
 * and setCallDisconnected let app code drive the Telecom state from its side. Every teardown path
 * clears activeConnection while it still refers to that connection.
 */
package org.evvato.sync.call

import android.content.Context
import android.content.Intent
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.util.Log
import dagger.hilt.android.EntryPointAccessors
import org.evvato.sync.MainActivity

/**
 * Wraps a voice call in the Android Telecom Connection framework.
 * This is the "glue" that tells the Android system "yes, I am a call".
 */
class PhantomConnection(private val context: Context) : Connection() {

    /**
     * A newer instance overwrites this reference, so only the most recently created connection
     * stays reachable here.
     */
    init {
        activeConnection = this
        audioModeIsVoip = true
    }

    override fun onAnswer() {
        Log.d(TAG, "onAnswer")
        // The call is marked active before the UI launches, so Telecom already treats it as
        // answered.
        setActive()
        
        // Launch the app to show the CallScreen UI
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("call_incoming", true)
            putExtra("call_accepted", true)
        }
        context.startActivity(intent)

        // Tell CallManager the call was accepted
        try {
            // Any failure here is only logged, not rethrown, so the Telecom callback always
            // returns normally.
            val entryPoint = EntryPointAccessors.fromApplication<CallManagerEntryPoint>(
                context.applicationContext
            )
            entryPoint.callManager().acceptCall()
        } catch (e: Exception) {
            Log.e(TAG, "acceptCall failed: ${e.message}")
        }
    }

    override fun onReject() {
        Log.d(TAG, "onReject")
        // Each teardown path reports its own cause: REJECTED here, LOCAL for a hangup, CANCELED
        // for an abort and REMOTE in setCallDisconnected.
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        // The connection is destroyed before the static reference is cleared, so nothing can reach
        // a live connection through a null reference.
        destroy()
        if (activeConnection === this) activeConnection = null
        
        try {
            val entryPoint = EntryPointAccessors.fromApplication<CallManagerEntryPoint>(
                context.applicationContext
            )
            entryPoint.callManager().endCall()
        } catch (e: Exception) {
            Log.e(TAG, "endCall failed: ${e.message}")
        }
    }

    override fun onDisconnect() {
        Log.d(TAG, "onDisconnect")
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
        if (activeConnection === this) activeConnection = null
        
        try {
            val entryPoint = EntryPointAccessors.fromApplication<CallManagerEntryPoint>(
                context.applicationContext
            )
            entryPoint.callManager().endCall()
        } catch (e: Exception) {
            Log.e(TAG, "endCall failed: ${e.message}")
        }
    }

    override fun onAbort() {
        Log.d(TAG, "onAbort")
        // Only the Telecom state is torn down here, and CallManager is not called.
        setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
        destroy()
        if (activeConnection === this) activeConnection = null
    }

    fun setCallActive() {
        setActive()
    }

    fun setCallDisconnected() {
        // Unlike onReject and onDisconnect, this path does not call CallManager.
        setDisconnected(DisconnectCause(DisconnectCause.REMOTE))
        destroy()
        activeConnection = null
    }

    companion object {
        private const val TAG = "PhantomConnection"
        var activeConnection: PhantomConnection? = null
    }
}
