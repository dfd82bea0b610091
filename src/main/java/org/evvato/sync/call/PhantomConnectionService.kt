/*
 * Builds PhantomConnection objects when Telecom asks this service for an incoming or an outgoing
 * call. Both paths read caller_id and caller_name from the request extras, falling back to empty
 * strings. They set the display name and a tel: address, mark the connection self-managed and copy
 * the extras onto it. Incoming connections get hold capabilities and start ringing, while outgoing
 * ones start dialing. If Telecom cannot create an incoming connection, the service ends the call
 * in CallManager. A failed outgoing connection is only logged.
 */
package org.evvato.sync.call

import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import dagger.hilt.android.EntryPointAccessors

/**
 * Telecom ConnectionService that creates PhantomConnection instances
 * for incoming and outgoing calls.
 */
class PhantomConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        Log.d(TAG, "onCreateIncomingConnection")
        val extras = request?.extras
        // These are the same key strings that IncomingCallActivity uses for its extras. A null
        // request or missing keys give empty values rather than an exception.
        val callerId = extras?.getString("caller_id") ?: ""
        val callerName = extras?.getString("caller_name") ?: ""

        // Building a PhantomConnection also makes it the companion's activeConnection.
        val connection = PhantomConnection(applicationContext).apply {
            setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED)
            setAddress(Uri.parse("tel:$callerId"), TelecomManager.PRESENTATION_ALLOWED)
            // The self-managed property means the app draws its own call UI instead of the system
            // dialer.
            connectionProperties = Connection.PROPERTY_SELF_MANAGED
            // These flags advertise that Telecom may ask this call to go on hold. The outgoing
            // path sets no capabilities.
            connectionCapabilities = Connection.CAPABILITY_HOLD or
                    Connection.CAPABILITY_SUPPORT_HOLD
            // Set to ringing so the incoming call UI appears
            setRinging()
            // Pass extras through to the connection
            extras?.let { putExtras(it) }
        }

        Log.d(TAG, "Incoming connection created: $callerName ($callerId)")
        return connection
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        Log.d(TAG, "onCreateOutgoingConnection")
        val extras = request?.extras
        val callerId = extras?.getString("caller_id") ?: ""
        val callerName = extras?.getString("caller_name") ?: ""

        val connection = PhantomConnection(applicationContext).apply {
            setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED)
            setAddress(Uri.parse("tel:$callerId"), TelecomManager.PRESENTATION_ALLOWED)
            connectionProperties = Connection.PROPERTY_SELF_MANAGED
            // Outgoing calls start in the dialing state and move to active only when setCallActive
            // is called.
            setDialing()
            extras?.let { putExtras(it) }
        }

        Log.d(TAG, "Outgoing connection created: $callerName")
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        Log.e(TAG, "onCreateIncomingConnectionFailed")
        // System failed to create the connection — clean up CallManager state
        try {
            // The entry point is used because a ConnectionService is not Hilt-injected here. A
            // lookup failure is logged so that this callback still returns.
            val entryPoint = EntryPointAccessors.fromApplication<CallManagerEntryPoint>(
                applicationContext
            )
            entryPoint.callManager().endCall()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to end call on connection failure: ${e.message}")
        }
    }

    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        Log.e(TAG, "onCreateOutgoingConnectionFailed")
    }

    companion object {
        private const val TAG = "PhantomConnService"
    }
}
