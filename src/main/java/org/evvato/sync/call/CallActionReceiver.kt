package org.evvato.sync.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.EntryPointAccessors

/** Handles the incoming-call notification's Decline action: ends the ringing call. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "org.evvato.sync.call.DECLINE") return
        EntryPointAccessors.fromApplication<CallManagerEntryPoint>(context.applicationContext)
            .callManager().endCall()
    }
}
