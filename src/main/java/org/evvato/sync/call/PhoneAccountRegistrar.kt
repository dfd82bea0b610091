/*
 * Registers a self-managed Telecom phone account bound to PhantomConnectionService and reports
 * incoming calls on it. register and addIncomingCall both rebuild the same handle through
 * getHandle, so the account Telecom stores matches the one a call names. register has to succeed
 * before addIncomingCall can work. Every failure is only logged, so callers never learn that a
 * step failed.
 */
package org.evvato.sync.call

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

object PhoneAccountRegistrar {

    private const val PHONE_ACCOUNT_ID = "phantom_voip"
    private const val TAG = "PhoneAccountReg"

    /**
     * Pairs the connection service component with a fixed id. Equal inputs give an equal handle,
     * which is how Telecom ties later calls to this account.
     */
    fun getHandle(context: Context): PhoneAccountHandle {
        val componentName = ComponentName(context, PhantomConnectionService::class.java)
        return PhoneAccountHandle(componentName, PHONE_ACCOUNT_ID)
    }

    fun register(context: Context) {
        try {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val handle = getHandle(context)

            // Self-managed means the app supplies its own call UI instead of the system dialer.
            // The sip address and scheme describe the account to Telecom.
            val phoneAccount = PhoneAccount.builder(handle, "PHANTOM")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .setAddress(Uri.parse("sip:phantom@local"))
                .setShortDescription("PHANTOM Encrypted Calls")
                .setSupportedUriSchemes(listOf("sip"))
                .build()

            telecomManager.registerPhoneAccount(phoneAccount)
            Log.d(TAG, "PhoneAccount registered: $handle")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register PhoneAccount: ${e.message}")
        }
    }

    fun addIncomingCall(context: Context, callerName: String, callerId: String) {
        try {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val handle = getHandle(context)

            // These extras travel with the incoming-call request to the connection service.
            val extras = android.os.Bundle().apply {
                putString("caller_name", callerName)
                putString("caller_id", callerId)
            }

            // If the account was never registered, Telecom rejects this call, and the catch below
            // only logs it.
            telecomManager.addNewIncomingCall(handle, extras)
            Log.d(TAG, "addNewIncomingCall: $callerName ($callerId)")
        } catch (e: Exception) {
            Log.e(TAG, "addNewIncomingCall failed: ${e.message}")
        }
    }
}
